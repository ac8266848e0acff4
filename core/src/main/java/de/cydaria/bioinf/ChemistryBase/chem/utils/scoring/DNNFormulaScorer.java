package de.cydaria.bioinf.ChemistryBase.chem.utils.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed-forward network over the {@link FormulaFeatureVector} features of a formula. Each layer
 * computes x*W + b (W has one row per input and one column per output); all layers but the last
 * apply a ReLU. The first output of the last layer is the decision value: positive for plausible
 * formulas.
 */
public class DNNFormulaScorer {

    private final List<double[][]> weights = new ArrayList<>();
    private final List<double[]> biases = new ArrayList<>();

    public DNNFormulaScorer() {
    }

    public void addLayer(double[][] W, double[] b) {
        if (W.length == 0 || W[0].length != b.length)
            throw new IllegalArgumentException("Weight matrix with " + (W.length == 0 ? 0 : W[0].length) + " columns does not fit bias vector of length " + b.length);
        weights.add(W);
        biases.add(b);
    }

    public double getDecisionValue(MolecularFormula formula) {
        double[] x = new FormulaFeatureVector(formula).getAlternativeFeatures();
        for (int l = 0; l < weights.size(); ++l) {
            final double[][] W = weights.get(l);
            final double[] b = biases.get(l);
            if (W.length != x.length)
                throw new IllegalArgumentException("Layer " + l + " expects " + W.length + " inputs, but gets " + x.length);
            final double[] y = b.clone();
            for (int i = 0; i < x.length; ++i)
                for (int j = 0; j < y.length; ++j) y[j] += x[i] * W[i][j];
            if (l + 1 < weights.size()) for (int j = 0; j < y.length; ++j) y[j] = Math.max(0d, y[j]);
            x = y;
        }
        return x[0];
    }
}
