package de.cydaria.bioinf.ConfidenceScore.svm;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;
import de.cydaria.bioinf.ConfidenceScore.Predictor;

import java.util.List;

/**
 * Linear two-class SVMs (L2-regularised, squared hinge loss) trained by liblinear, solved in the
 * primal (trust region Newton) or in the dual (coordinate descent).
 */
public class LibLinearImpl implements SVMInterface<LibLinearImpl.svm_nodeImpl, LibLinearImpl.svm_problemImpl, LibLinearImpl.svm_model> {

    private final SolverType solver;

    /**
     * solves in the primal
     */
    public LibLinearImpl() {
        this(false);
    }

    public LibLinearImpl(boolean dual) {
        this.solver = dual ? SolverType.L2R_L2LOSS_SVC_DUAL : SolverType.L2R_L2LOSS_SVC;
    }

    @Override
    public svm_nodeImpl createSVM_Node(int index, double value) {
        return new svm_nodeImpl(index, value);
    }

    @Override
    public svm_problemImpl createSVM_Problem() {
        return new svm_problemImpl();
    }

    @Override
    public svm_model svm_train(svm_problemImpl problem, SVMInterface.svm_parameter parameter) {
        if (parameter.kernel_type != SVMInterface.svm_parameter.LINEAR)
            throw new IllegalArgumentException("liblinear trains linear SVMs only, not kernel type " + parameter.kernel_type);
        final Parameter p = new Parameter(solver, parameter.C, parameter.eps);
        if (parameter.weight != null) p.setWeights(parameter.weight, parameter.weight_label);
        final svm_model model = new svm_model(Linear.train(problem.toProblem(), p));
        model.param = parameter;
        return model;
    }

    /**
     * the predictor whose decision value is positive for the larger of the model's two labels
     */
    @Override
    public Predictor getPredictor(svm_model model, double probA, double probB) {
        final Model m = model.getModel();
        if (m.getNrClass() != 2) throw new IllegalArgumentException("a predictor needs a model of two classes, not " + m.getNrClass());
        // liblinear's decision value is positive for the first label
        final double sign = m.getLabels()[0] > m.getLabels()[1] ? 1d : -1d;
        final double[] w = m.getFeatureWeights();
        final double[] weights = new double[m.getNrFeature()];
        for (int k = 0; k < weights.length; ++k) weights[k] = sign * w[k];
        final double bias = m.getBias() >= 0 ? sign * w[weights.length] * m.getBias() : 0d;
        return new Predictor(weights, bias, probA, probB);
    }

    /**
     * wraps a model trained (or loaded) elsewhere; its parameters are unknown
     */
    public svm_model convertModel(Model model) {
        return new svm_model(model);
    }

    /**
     * a feature of a vector: index (from 1) and value
     */
    public static class svm_nodeImpl {
        private final int index;
        private final double value;

        svm_nodeImpl(int index, double value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * Labelled vectors. The liblinear problem's bias says whether a constant feature of that value
     * joins every vector (bias &gt;= 0) or not (bias &lt; 0, the default); its vectors and number of
     * features are filled in when training.
     */
    public static class svm_problemImpl {
        public final Problem svm_problem = new Problem();
        private List<List<svm_nodeImpl>> x;

        public void setX(List<List<svm_nodeImpl>> x) {
            this.x = x;
        }

        public void setY(double[] y) {
            svm_problem.y = y;
        }

        public void setL(int l) {
            svm_problem.l = l;
        }

        private Problem toProblem() {
            if (x == null || svm_problem.y == null || x.size() != svm_problem.l || svm_problem.y.length != svm_problem.l)
                throw new IllegalStateException("set l vectors and l labels before training");
            int n = 0;
            for (List<svm_nodeImpl> vector : x) for (svm_nodeImpl node : vector) n = Math.max(n, node.index);
            final boolean withBias = svm_problem.bias >= 0;
            svm_problem.n = withBias ? n + 1 : n;
            svm_problem.x = new Feature[x.size()][];
            for (int i = 0; i < x.size(); ++i) {
                final List<svm_nodeImpl> vector = x.get(i);
                final Feature[] features = new Feature[withBias ? vector.size() + 1 : vector.size()];
                for (int j = 0; j < vector.size(); ++j) features[j] = new FeatureNode(vector.get(j).index, vector.get(j).value);
                if (withBias) features[vector.size()] = new FeatureNode(n + 1, svm_problem.bias);
                svm_problem.x[i] = features;
            }
            return svm_problem;
        }
    }

    /**
     * a trained liblinear model and the parameters it was trained with
     */
    public static class svm_model {
        public SVMInterface.svm_parameter param;
        private final Model model;

        svm_model(Model model) {
            this.model = model;
        }

        public Model getModel() {
            return model;
        }

        public SVMInterface.svm_parameter getParam() {
            return param;
        }
    }
}
