package de.cydaria.bioinf.ChemistryBase.ms.ft;

/**
 * Tree annotation: the scores of a tree. The overall score is the tree score plus the isotope
 * pattern score of the precursor (and any other score the ranking adds); the explained
 * intensities say how much of the spectrum the tree explains.
 */
public class TreeScoring {
    private double overallScore;
    private double treeScore;
    private double beautificationPenalty;
    private double explainedIntensity;
    private double explainedIntensityOfExplainablePeaks;
    private double ratioOfExplainedPeaks;

    public double getOverallScore() {
        return overallScore;
    }

    public void setOverallScore(double overallScore) {
        this.overallScore = overallScore;
    }

    public double getTreeScore() {
        return treeScore;
    }

    public void setTreeScore(double treeScore) {
        this.treeScore = treeScore;
    }

    public double getBeautificationPenalty() {
        return beautificationPenalty;
    }

    public void setBeautificationPenalty(double beautificationPenalty) {
        this.beautificationPenalty = beautificationPenalty;
    }

    /**
     * intensity of the explained peaks relative to the intensity of all peaks
     */
    public double getExplainedIntensity() {
        return explainedIntensity;
    }

    public void setExplainedIntensity(double explainedIntensity) {
        this.explainedIntensity = explainedIntensity;
    }

    /**
     * intensity of the explained peaks relative to the intensity of the peaks with a decomposition
     */
    public double getExplainedIntensityOfExplainablePeaks() {
        return explainedIntensityOfExplainablePeaks;
    }

    public void setExplainedIntensityOfExplainablePeaks(double explainedIntensityOfExplainablePeaks) {
        this.explainedIntensityOfExplainablePeaks = explainedIntensityOfExplainablePeaks;
    }

    /**
     * number of explained peaks relative to the number of all peaks
     */
    public double getRatioOfExplainedPeaks() {
        return ratioOfExplainedPeaks;
    }

    public void setRatioOfExplainedPeaks(double ratioOfExplainedPeaks) {
        this.ratioOfExplainedPeaks = ratioOfExplainedPeaks;
    }
}
