package de.cydaria.bioinf.fingerid.svm;

/**
 * The features of one sample, in the format of an SVM back end. Features are added in ascending
 * order of their id; ids count from 0.
 */
public interface FeatureList {

    void add(int featureId, double value);

    /**
     * adds the feature stored at position featureIndex of the other list (of the same back end)
     */
    void addFeatureFrom(FeatureList featureList, int featureIndex);

    /**
     * the number of features added so far
     */
    int size();
}
