/*
 * Mutable record pairing a p-value with an identifier and an InChI key string.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

class Pvalue_Id_Inchikey {
    public double pvalue;
    public String id, inchikey;

    public Pvalue_Id_Inchikey(double pvalue, String id, String inchikey) {
        this.pvalue = pvalue;
        this.id = id;
        this.inchikey = inchikey;
    }
}
