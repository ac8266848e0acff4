package de.cydaria.bioinf.fingerid.cli.tools.temp;

import java.util.ArrayList;

/**
 * ScoreHitQuint is a struct to just contain a scoring to a hit & inchikeys, the true inchi &
 * the tanimoto coefficient (if available)
 */
class ScoreHitQuint {
    public Double score;
    public String hit;
    public String true_inchi;
    public Double tanimoto;
    public ArrayList<String> inchikeys;

    /**
     * Stores the given references as they are; the inchikeys list is shared with the caller, and
     * tanimoto may be null.
     */
    public ScoreHitQuint(Double score, ArrayList<String> inchikeys, String true_inchi, String hit, Double tanimoto) {
        this.score = score;
        this.hit = hit;
        this.inchikeys = inchikeys;
        this.true_inchi = true_inchi;
        this.tanimoto = tanimoto;
    }

    public String getHit(){
        return hit;
    }

    public Double getScore() { return score;}

    public ArrayList<String> getInchikey() {return inchikeys;}

    public String getTrue_inchi() {return true_inchi;}
}
