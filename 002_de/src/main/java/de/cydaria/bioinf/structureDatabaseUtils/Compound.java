/*
 * Holds one compound's InChIKey as a String and keeps its InChI and SMILES in the byte-coded forms
 * of LowMemInchI and LowMemSmiles. The getters decode to a String on every call, while
 * getLowMemSmiles returns the encoded form as it is.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

public class Compound {
    private String inchiKey;
    private LowMemInchI inchi;
    private LowMemSmiles smiles;

    /**
     * Encoding throws a RuntimeException if a class's shared table already holds 255 distinct
     * characters and a new character appears.
     */
    public Compound(String inchiKey, String inchi, String smiles) {
        this.inchiKey = inchiKey;
        this.inchi = LowMemInchI.newInstance(inchi);
        this.smiles = LowMemSmiles.newInstance(smiles);
    }

    public String getInchiKey() {
        return inchiKey;
    }

    public String getInchi() {
        return inchi.toString();
    }

    public String getSmiles() {
        return smiles.toString();
    }

    public LowMemSmiles getLowMemSmiles() {
        return smiles;
    }
}
