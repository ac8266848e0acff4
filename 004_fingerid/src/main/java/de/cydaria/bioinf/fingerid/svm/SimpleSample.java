package de.cydaria.bioinf.fingerid.svm;

/**
 * A plain sample. It forms a group of its own; subclasses override getGroup to tie samples
 * together.
 */
public class SimpleSample implements Sample {

    private FeatureList featureList;
    private double label;
    private int batchNum;

    @Override
    public FeatureList getFeatureList() {
        return featureList;
    }

    @Override
    public void setFeatureList(FeatureList list) {
        this.featureList = list;
    }

    @Override
    public double getLabel() {
        return label;
    }

    @Override
    public void setLabel(double label) {
        this.label = label;
    }

    @Override
    public int getBatchNum() {
        return batchNum;
    }

    @Override
    public void setBatchNum(int num) {
        this.batchNum = num;
    }

    @Override
    public Object getGroup() {
        return this;
    }
}
