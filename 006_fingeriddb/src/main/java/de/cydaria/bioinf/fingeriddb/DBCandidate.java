package de.cydaria.bioinf.fingeriddb;

/**
 * One structure candidate of a formula candidate as the FingerID worker ranks it and stores it in
 * compound_results: the structure hit with the names the worker uses (rank, 2D InChI key, flags of
 * the structure database as long).
 */
public class DBCandidate extends FingerblastResult {

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void setInchKey2D(String inchiKey2D) {
        this.inchi_key_1 = inchiKey2D;
    }

    public void setRank(int rank) {
        this.ranking = rank;
    }
}
