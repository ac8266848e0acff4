/*
 * Trains a liblinear model through LibLinearImpl on six points that the first feature separates.
 * It checks that predictions follow the sign of the score, that a saved and reloaded model scores
 * the same, and that a predictor built with the numbers -2 and 0 turns positive scores into values
 * above 0.5. A non-linear kernel type must be rejected.
 */
package de.cydaria.bioinf.ConfidenceScore.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bwaldvogel.liblinear.Model;
import de.cydaria.bioinf.ConfidenceScore.Predictor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibLinearImplTest {
    /**
     * the first feature decides the class, the second is noise; the class -1 comes first
     */
    private static final double[][] X = {{-2, 1}, {-1, 0}, {-0.5, 1}, {0.5, 0}, {1, 1}, {2, 0}};
    private static final double[] Y = {-1, -1, -1, 1, 1, 1};

    @Test
    void aTrainedModelPredictsByTheSignOfItsDecisionValueAlsoWhenSavedAndConverted(@TempDir File dir) throws Exception {
        final LibLinearImpl imp = new LibLinearImpl();
        final List<List<LibLinearImpl.svm_nodeImpl>> x = new ArrayList<>();
        // The two features get ids 1 and 2, since liblinear numbers features from 1.
        for (double[] row : X) x.add(List.of(imp.createSVM_Node(1, row[0]), imp.createSVM_Node(2, row[1])));
        final LibLinearImpl.svm_problemImpl problem = imp.createSVM_Problem();
        // Bias 1 adds a constant feature, so the separating line need not pass through the origin.
        problem.svm_problem.bias = 1;
        problem.setX(x);
        problem.setY(Y);
        problem.setL(X.length);
        final SVMInterface.svm_parameter parameter = new SVMInterface.svm_parameter();
        parameter.C = 10;
        final LibLinearImpl.svm_model model = imp.svm_train(problem, parameter);
        final Predictor predictor = imp.getPredictor(model, Double.NaN, Double.NaN);
        final File file = new File(dir, "svm.txt");
        model.getModel().save(file);
        final Predictor loaded = imp.getPredictor(imp.convertModel(Model.load(file)), Double.NaN, Double.NaN);
        final Predictor probabilities = imp.getPredictor(model, -2, 0);
        for (int i = 0; i < X.length; ++i) {
            assertEquals(Y[i] > 0, predictor.predict(X[i]));
            assertEquals(Y[i] > 0, predictor.score(X[i]) > 0);
            // Model and reloaded model must agree to within 1e-6, which leaves room for rounding
            // in the saved file.
            assertEquals(predictor.score(X[i]), loaded.score(X[i]), 1e-6);
            assertEquals(Y[i] > 0, probabilities.score(X[i]) > 0.5);
        }
        // Kernel type 2 is RBF in libsvm's numbering; training through the linear back end must
        // throw.
        parameter.kernel_type = 2;
        assertThrows(IllegalArgumentException.class, () -> imp.svm_train(problem, parameter));
    }
}
