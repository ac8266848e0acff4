/*
 * Mutable bean for one compound search hit, holding an InChI key prefix, InChI, SMILES, name, flag
 * bits, score, match score and rank. The fields are protected, so subclasses in the package can
 * set them without the setters.
 */
package de.cydaria.bioinf.fingeriddb;

public class FingerblastResult {

    protected String inchi_key_1;
    protected String inchi;
    protected String smiles;
    protected String name;
    protected long flags;
    protected double score;
    protected double matchScore;
    protected int ranking;

    public String getInchi() {
        return inchi;
    }

    public void setInchi(String inchi) {
        this.inchi = inchi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInchi_key_1() {
        return inchi_key_1;
    }

    public void setInchi_key_1(String inchi_key_1) {
        this.inchi_key_1 = inchi_key_1;
    }

    public String getSmiles() {
        return smiles;
    }

    public void setSmiles(String smiles) {
        this.smiles = smiles;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * The int argument is widened into the long field, so only values in int range can be set
     * through this setter.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getMatchScore() {
        return matchScore;
    }

    public void setMatchScore(double matchScore) {
        this.matchScore = matchScore;
    }

    public int getRanking() {
        return ranking;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }
}
