package de.cydaria.bioinf.fingerid.svm;

/**
 * A training or test example: its features, its label (+1 or -1), the fold a cross-validation put
 * it in, and its group. Samples of one group always land in the same fold.
 */
public interface Sample {

    FeatureList getFeatureList();

    void setFeatureList(FeatureList list);

    double getLabel();

    void setLabel(double label);

    int getBatchNum();

    void setBatchNum(int num);

    Object getGroup();
}
