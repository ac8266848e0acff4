/*
 * Collects libsvm nodes in insertion order in a fixed-size array, which getNodes() trims to the
 * filled length k. add() turns a zero-based id into a one-based node index.
 */
package de.cydaria.bioinf.fingerid.svm.kernel;

import de.cydaria.bioinf.fingerid.svm.FeatureList;

import java.util.Arrays;

import libsvm.svm_node;

class KernelFeatureList implements FeatureList {

    protected svm_node[] nodes;
    protected int k;

    public KernelFeatureList(int size) {
        nodes = new svm_node[size];
        k = 0;
    }

    public svm_node[] getNodes() {
        // Trimming replaces the array, so any later add or addFeatureFrom throws
        // ArrayIndexOutOfBoundsException.
        if (k < nodes.length) nodes = Arrays.copyOf(nodes, k);
        return nodes;
    }

    public void add(int featureId, double value) {
        final svm_node node = new svm_node();
        node.value = value;
        // featureId starts with zero but the node index starts with 1, as in LinearFeatureList
        node.index = featureId + 1;
        nodes[k++] = node;
    }

    public void addFeatureFrom(FeatureList featureList, int featureIndex) {
        final KernelFeatureList kf = (KernelFeatureList) featureList;
        // Stores the same node object, not a copy, so a later value change on it shows in both
        // lists.
        nodes[k++] = kf.nodes[featureIndex];
    }

    public int size() {
        return k;
    }
}
