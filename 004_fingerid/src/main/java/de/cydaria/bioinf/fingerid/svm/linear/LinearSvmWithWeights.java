/*
 * Trains liblinear with one weight per sample, taken from a function set before train(). A null
 * result counts as weight 1. Without a function, training falls back to the unweighted parent.
 */
package de.cydaria.bioinf.fingerid.svm.linear;

import com.google.common.base.Function;

import de.bwaldvogel.liblinear.Linear2;
import de.bwaldvogel.liblinear.Model;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

public class LinearSvmWithWeights extends LinearSvmInstance {

    private Function<Sample,Double> weightFunction;

    public void setWeightFunction(Function<Sample,Double> fun) {
        weightFunction = fun;
    }

    @Override
    public SvmModel train() {
        if (weightFunction == null) return super.train();
        final double[] weights = new double[problem.l];
        for (int k=0; k < weights.length; ++k) {
            // samples[k] lines up with problem row k, because setSamples fills both in the same
            // order.
            final Double v = weightFunction.apply(samples[k]);
            weights[k] = v == null ? 1d : v;
        }
        final Model m = Linear2.train(problemWithBias(),param, weights);
        return new LinearModel(m);
    }
}
