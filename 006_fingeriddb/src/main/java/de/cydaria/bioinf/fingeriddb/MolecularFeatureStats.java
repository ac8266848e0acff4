/*
 * Value object whose int realIndex and four doubles tp, fp, tn and fn are all set by the
 * constructor and read back through getters.
 */
package de.cydaria.bioinf.fingeriddb;

public class MolecularFeatureStats {
    
    private int realIndex;
    private double tp;
    private double fp;
    private double tn;
    private double fn;
    private String smarts;
    private String comment;

    public MolecularFeatureStats(int realIndex, double tp, double fp, double tn, double fn) {
        this.realIndex = realIndex;
        this.tp = tp;
        this.fp = fp;
        this.tn = tn;
        this.fn = fn;
    }

    public int getRealIndex() {
        return realIndex;
    }

    public double getTp() {
        return tp;
    }

    public double getFp() {
        return fp;
    }

    public double getTn() {
        return tn;
    }

    public double getFn() {
        return fn;
    }
}
