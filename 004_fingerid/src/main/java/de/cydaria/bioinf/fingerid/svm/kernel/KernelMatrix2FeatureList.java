/*
 * Builds one libsvm node list per training sample for a square kernel matrix of side nsize, plus
 * one reusable test list. Each list holds a leading node with value k+1 (0 for test lists), nsize
 * value nodes at positions 1..nsize and a closing node with value -1. set() and
 * getSharedTestvector() overwrite values in place, so lists returned earlier by get() or
 * getSharedTestvector() change with them. getTestvector() builds a fresh list instead.
 */
package de.cydaria.bioinf.fingerid.svm.kernel;

import de.cydaria.bioinf.fingerid.svm.FeatureList;

public class KernelMatrix2FeatureList {

    private KernelFeatureList[] featureList;
    private KernelFeatureList testList;

    public KernelMatrix2FeatureList(int nsize) {
        featureList = new KernelFeatureList[nsize];
        testList = createFeatureList(0,nsize);
        for (int k=0; k < nsize; ++k) {
            featureList[k] = createFeatureList(k, nsize);
        }
    }

    public void set(double[][] matrix) {
        for (int i=0; i < matrix.length; ++i) {
            for (int j=0; j < matrix.length; ++j) {
                // The matrix may be at most nsize square. Row i goes to list i, and column j goes
                // to position j+1, after the leading node.
                featureList[i].nodes[j+1].value = matrix[i][j];
            }
        }
    }

    public FeatureList getTestvector(double[] kernel) {
        KernelFeatureList copy = new KernelFeatureList(testList.size());
        copy.add(0, 0d);
        for (int k=0; k < kernel.length; ++k) {
            copy.add(k+1, kernel[k]);
        }
        copy.add(-1,-1d);
        return copy;
    }

    public FeatureList getSharedTestvector(double[] kernel) {
        for (int k=0; k < kernel.length; ++k) {
            testList.nodes[k+1].value = kernel[k];
        }
        return testList;
    }

    public FeatureList[] get() {
        return featureList;
    }

    private static KernelFeatureList createFeatureList(int k, int nsize) {
        KernelFeatureList kf = new KernelFeatureList(nsize+2);
        kf.add(0, k+1d);
        for (int j=0; j < nsize; ++j) {
            kf.add(j+1,0d);
        }
        kf.add(-1,-1d);
        return kf;
    }

}
