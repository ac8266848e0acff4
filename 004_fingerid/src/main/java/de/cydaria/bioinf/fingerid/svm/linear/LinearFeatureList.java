/*
 * Collects liblinear features in insertion order in a fixed-size array. add() shifts zero-based
 * ids to one-based indices, and getNodes() trims to the filled length, replacing the array so that
 * later adds throw.
 */
package de.cydaria.bioinf.fingerid.svm.linear;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.cydaria.bioinf.fingerid.svm.FeatureList;

import java.util.Arrays;

class LinearFeatureList implements FeatureList {

    private Feature[] features;
    private int k;

    LinearFeatureList(int size) {
        features = new Feature[size];
    }

    public Feature[] getNodes() {
        if (k < features.length) features = Arrays.copyOf(features, k);
        return features;
    }

    public void add(int featureId, double value) {
        // featureId starts with zero but feature index starts with 1
        features[k++] = new FeatureNode(featureId+1,value);
    }

    public void addFeatureFrom(FeatureList featureList, int featureId) {
        // Copies the reference at array position featureId of the other list, not the feature
        // whose index is featureId.
        features[k++] = ((LinearFeatureList)featureList).features[featureId];
    }

    public int size() {
        return k;
    }
}
