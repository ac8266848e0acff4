package de.cydaria.bioinf.fingerid;

/**
 * L2-regularized logistic regression with one weight vector per label column: for column j it
 * minimizes |w|^2/2 + c * sum_i log(1 + exp(-Y[i][j] * w.X[i])) by Newton's method. Labels are
 * +1/-1; a bias needs a constant feature column.
 */
public class LogisticRegression {

    private final double[][] X, Y;
    private double[][] W;

    public LogisticRegression(double[][] X, double[][] Y) {
        if (X.length != Y.length) throw new IllegalArgumentException("X has " + X.length + " rows but Y has " + Y.length);
        this.X = X;
        this.Y = Y;
    }

    public void train(double c) {
        final int d = X[0].length, labels = Y[0].length;
        W = new double[d][labels];
        for (int j = 0; j < labels; ++j) {
            final double[] w = trainColumn(j, c);
            for (int f = 0; f < d; ++f) W[f][j] = w[f];
        }
    }

    /**
     * Decision values X W: one row per sample, one column per label, positive for label +1.
     */
    public double[][] predict(double[][] features) {
        if (W == null) throw new IllegalStateException("call train first");
        final double[][] values = new double[features.length][W[0].length];
        for (int i = 0; i < features.length; ++i)
            for (int f = 0; f < W.length; ++f)
                for (int j = 0; j < W[0].length; ++j) values[i][j] += features[i][f] * W[f][j];
        return values;
    }

    /**
     * The weights, one row per feature and one column per label.
     */
    public double[][] getW() {
        return W;
    }

    private double[] trainColumn(int j, double c) {
        final int d = X[0].length;
        double[] w = new double[d];
        double objective = objective(w, j, c);
        for (int iteration = 0; iteration < 100; ++iteration) {
            // gradient w + c sum (s_i - 1) y_i x_i and Hessian I + c sum s_i (1 - s_i) x_i x_i',
            // with s_i = sigmoid(y_i w.x_i)
            final double[] gradient = w.clone();
            final double[][] hessian = new double[d][d];
            for (int f = 0; f < d; ++f) hessian[f][f] = 1d;
            for (int i = 0; i < X.length; ++i) {
                final double s = 1d / (1d + Math.exp(-Y[i][j] * dot(w, X[i])));
                for (int f = 0; f < d; ++f) {
                    gradient[f] += c * (s - 1d) * Y[i][j] * X[i][f];
                    for (int g = 0; g < d; ++g) hessian[f][g] += c * s * (1d - s) * X[i][f] * X[i][g];
                }
            }
            if (Math.sqrt(dot(gradient, gradient)) < 1e-8) break;
            final double[] step = solve(hessian, gradient);
            // halve the Newton step until the objective decreases
            double t = 1d;
            double[] next;
            double nextObjective;
            do {
                next = new double[d];
                for (int f = 0; f < d; ++f) next[f] = w[f] - t * step[f];
                nextObjective = objective(next, j, c);
                t /= 2d;
            } while (nextObjective > objective && t > 1e-10);
            if (nextObjective > objective) break;
            w = next;
            objective = nextObjective;
        }
        return w;
    }

    private double objective(double[] w, int j, double c) {
        double loss = 0d;
        for (int i = 0; i < X.length; ++i) {
            final double m = -Y[i][j] * dot(w, X[i]);
            // log(1 + exp(m)) without overflow
            loss += m > 0 ? m + Math.log1p(Math.exp(-m)) : Math.log1p(Math.exp(m));
        }
        return dot(w, w) / 2d + c * loss;
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0d;
        for (int k = 0; k < a.length; ++k) sum += a[k] * b[k];
        return sum;
    }

    /**
     * Solves A x = b for symmetric positive definite A by Gaussian elimination.
     */
    private static double[] solve(double[][] A, double[] b) {
        final int n = b.length;
        final double[][] m = new double[n][];
        for (int i = 0; i < n; ++i) m[i] = A[i].clone();
        final double[] x = b.clone();
        for (int p = 0; p < n; ++p) {
            for (int i = p + 1; i < n; ++i) {
                final double factor = m[i][p] / m[p][p];
                for (int k = p; k < n; ++k) m[i][k] -= factor * m[p][k];
                x[i] -= factor * x[p];
            }
        }
        for (int i = n - 1; i >= 0; --i) {
            for (int k = i + 1; k < n; ++k) x[i] -= m[i][k] * x[k];
            x[i] /= m[i][i];
        }
        return x;
    }
}
