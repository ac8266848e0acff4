package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure of the database: its InChI, name, SMILES, the flags of the databases that contain
 * it ({@link DatasourceService}) and, once annotated, the links to those databases.
 */
public class CompoundCandidate {
    protected final InChI inchi;
    protected String name, smiles;
    protected long bitset;
    protected List<DBLink> links = new ArrayList<>();

    public CompoundCandidate(InChI inchi) {
        this.inchi = inchi;
    }

    public CompoundCandidate(CompoundCandidate c) {
        this.inchi = c.inchi;
        this.name = c.name;
        this.smiles = c.smiles;
        this.bitset = c.bitset;
        this.links = new ArrayList<>(c.links);
    }

    public InChI getInchi() {
        return inchi;
    }

    public String getInchiKey2D() {
        return inchi.key2D();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    /**
     * the flags of the databases that contain the structure
     */
    public long getBitset() {
        return bitset;
    }

    public void setBitset(long bitset) {
        this.bitset = bitset;
    }

    public List<DBLink> getLinks() {
        return links;
    }

    @Override
    public String toString() {
        return (name == null ? "" : name + " ") + inchi.key2D();
    }
}
