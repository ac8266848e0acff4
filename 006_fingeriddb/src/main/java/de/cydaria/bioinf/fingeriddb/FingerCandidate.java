/*
 * Mutable holder for one scored formula candidate: its tree as a JSON string, total, tree and
 * isotope scores, rank, a long of flag bits and a set of database names.
 * JsonSerializer.writeTreeCandidate reads the package-private fields directly, so renaming them
 * changes serialization code too.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.Set;

public class FingerCandidate {

    String jsonTree;
    double score, treeScore, isoScore;
    int rank;
    String formula;
    long flags;
    /**
     * The constructor does not set this, so it stays null until setDatabases is called;
     * writeTreeCandidate writes a null set as an empty array.
     */
    Set<String> databases;

    double[] plattProbabilities;

    /**
     * The bits argument becomes flags, and databases is left null.
     */
    public FingerCandidate(String jsonTree, String formula, double score, double treeScore, double isoScore, int rank, long bits) {
        this.jsonTree = jsonTree;
        this.score = score;
        this.treeScore = treeScore;
        this.isoScore = isoScore;
        this.rank = rank;
        this.formula = formula;
        this.flags = bits;
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double getTreeScore() {
        return treeScore;
    }

    public void setTreeScore(double treeScore) {
        this.treeScore = treeScore;
    }

    public double getIsoScore() {
        return isoScore;
    }

    public void setIsoScore(double isoScore) {
        this.isoScore = isoScore;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * There is no setter for formula, so it is fixed once the candidate is constructed.
     */
    public String getFormula() {
        return formula;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public Set<String> getDatabases() {
        return databases;
    }

    public void setDatabases(Set<String> databases) {
        this.databases = databases;
    }
}
