package de.cydaria.bioinf.fingerid.svm;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.svm.kernel.KernelSvmInstance;
import de.cydaria.bioinf.fingerid.svm.linear.LinearSvmInstance;

/**
 * Makes SVM back ends and rates their predictions.
 */
public class Svm {

    /**
     * libsvm, by default a C-SVC with the kernel (u'v + 1)^2
     */
    public static SvmInstance getKernelSvm() {
        return new KernelSvmInstance();
    }

    /**
     * liblinear, by default an L2-regularised L2-loss SVC
     */
    public static SvmInstance getLinearSvm() {
        return new LinearSvmInstance();
    }

    /**
     * counts true/false positives and negatives; a label or prediction above 0 is positive
     */
    public static PredictionPerformance evaluateClassificationPerformance(Sample[] samples, double[] predictedLabels) {
        if (samples.length != predictedLabels.length)
            throw new IllegalArgumentException(samples.length + " samples but " + predictedLabels.length + " predictions");
        final PredictionPerformance.Modify counts = new PredictionPerformance(0, 0, 0, 0).modify();
        for (int i = 0; i < samples.length; ++i) counts.update(samples[i].getLabel() > 0, predictedLabels[i] > 0);
        return counts.done();
    }
}
