/*
 * Stand-in for gurobi.GRBModel of the commercial Gurobi Optimizer (its jar needs a native library
 * and a licence). It solves what the project builds with it: a convex quadratic objective over
 * continuous variables with lower and upper bounds, by a primal active-set method.
 */
package gurobi;

import java.util.ArrayList;
import java.util.List;

/**
 * A model: bounded continuous variables and a quadratic objective to minimize.
 */
public class GRBModel {

    private final List<GRBVar> variables = new ArrayList<>();
    private GRBQuadExpr objective;
    private boolean disposed;

    public GRBModel(GRBEnv env) throws GRBException {
        env.checkOpen();
    }

    /**
     * Adds a variable with bounds lb <= x <= ub (either may be infinite) and linear objective
     * coefficient obj, which a later setObjective replaces. Only continuous variables are
     * supported; the name is not used.
     */
    public GRBVar addVar(double lb, double ub, double obj, char type, String name) throws GRBException {
        checkOpen();
        if (type != GRB.CONTINUOUS) throw new GRBException("only continuous variables are supported, not type " + type);
        if (Double.isNaN(lb) || Double.isNaN(ub) || lb > ub || lb == Double.POSITIVE_INFINITY || ub == Double.NEGATIVE_INFINITY)
            throw new GRBException("invalid bounds [" + lb + ", " + ub + "]");
        final GRBVar var = new GRBVar(this, variables.size(), lb, ub, obj);
        variables.add(var);
        return var;
    }

    /**
     * Changes take effect at once, so there is nothing to apply.
     */
    public void update() throws GRBException {
        checkOpen();
    }

    public void setObjective(GRBQuadExpr expr, int sense) throws GRBException {
        checkOpen();
        if (sense != GRB.MINIMIZE) throw new GRBException("only minimization is supported");
        for (GRBVar[] pair : expr.quadVars) {
            checkOwn(pair[0]);
            checkOwn(pair[1]);
        }
        for (GRBVar var : expr.linVars) checkOwn(var);
        objective = expr;
    }

    /**
     * Minimizes the objective within the bounds and stores the solution in the variables.
     * Throws if the objective is not convex or not bounded below.
     */
    public void optimize() throws GRBException {
        checkOpen();
        final int n = variables.size();
        final double[][] hessian = new double[n][n];
        final double[] linear = new double[n];
        final double[] lb = new double[n], ub = new double[n];
        for (GRBVar var : variables) {
            lb[var.index] = var.lb;
            ub[var.index] = var.ub;
            if (objective == null) linear[var.index] = var.obj;
        }
        if (objective != null) {
            // c*x*y contributes c to H[x][y] and H[y][x] of the objective x'Hx/2 + linear'x
            for (int k = 0; k < objective.quadVars.size(); ++k) {
                final int i = objective.quadVars.get(k)[0].index, j = objective.quadVars.get(k)[1].index;
                final double coeff = objective.quadCoeffs.get(k);
                hessian[i][j] += coeff;
                hessian[j][i] += coeff;
            }
            for (int k = 0; k < objective.linVars.size(); ++k)
                linear[objective.linVars.get(k).index] += objective.linCoeffs.get(k);
        }
        final double[] solution = minimize(hessian, linear, lb, ub);
        for (GRBVar var : variables) var.x = solution[var.index];
    }

    public void dispose() {
        disposed = true;
    }

    private void checkOpen() throws GRBException {
        if (disposed) throw new GRBException("model has been disposed");
    }

    private void checkOwn(GRBVar var) throws GRBException {
        if (var.model != this) throw new GRBException("variable belongs to another model");
    }

    /**
     * Minimizes x'Hx/2 + c'x subject to lb <= x <= ub for symmetric positive semi-definite H.
     * Variables in the working set are held at a bound; on the others a Newton step is taken
     * until a bound blocks it (that variable joins the set). At the minimum of a face the
     * variable whose gradient points most strongly into the box leaves the set; if none does,
     * the KKT conditions hold and x is optimal.
     */
    static double[] minimize(double[][] H, double[] c, double[] lb, double[] ub) throws GRBException {
        final int n = c.length;
        double scale = 1d;
        for (int i = 0; i < n; ++i) {
            scale = Math.max(scale, Math.abs(c[i]));
            for (int j = 0; j < n; ++j) scale = Math.max(scale, Math.abs(H[i][j]));
        }
        final double tolerance = 1e-9 * scale;
        final double[] x = new double[n];
        final boolean[] fixed = new boolean[n];
        for (int i = 0; i < n; ++i) {
            x[i] = Math.min(ub[i], Math.max(lb[i], 0d));
            fixed[i] = x[i] == lb[i] || x[i] == ub[i];
        }
        for (int iteration = 0; iteration < 100 * (n + 1); ++iteration) {
            final double[] g = gradient(H, c, x);
            final int[] free = freeIndices(fixed);
            final double[] step = newtonStep(H, g, free, scale);
            double alpha = 1d;
            int blocking = -1;
            for (int k = 0; k < free.length; ++k) {
                final int i = free[k];
                if (step[k] < 0 && lb[i] > Double.NEGATIVE_INFINITY && (lb[i] - x[i]) / step[k] < alpha) {
                    alpha = (lb[i] - x[i]) / step[k];
                    blocking = i;
                } else if (step[k] > 0 && ub[i] < Double.POSITIVE_INFINITY && (ub[i] - x[i]) / step[k] < alpha) {
                    alpha = (ub[i] - x[i]) / step[k];
                    blocking = i;
                }
            }
            if (blocking < 0 && !reachesMinimum(H, g, free, step, scale))
                throw new GRBException("model is unbounded");
            for (int k = 0; k < free.length; ++k) x[free[k]] += Math.max(0d, alpha) * step[k];
            if (blocking >= 0) {
                x[blocking] = step[indexOf(free, blocking)] < 0 ? lb[blocking] : ub[blocking];
                fixed[blocking] = true;
                continue;
            }
            final double[] h = gradient(H, c, x);
            int release = -1;
            double strongest = tolerance;
            for (int i = 0; i < n; ++i) {
                if (!fixed[i] || lb[i] == ub[i]) continue;
                final double pull = x[i] == lb[i] ? -h[i] : h[i];
                if (pull > strongest) {
                    strongest = pull;
                    release = i;
                }
            }
            if (release < 0) return x;
            fixed[release] = false;
        }
        throw new GRBException("iteration limit reached");
    }

    private static double[] gradient(double[][] H, double[] c, double[] x) {
        final double[] g = c.clone();
        for (int i = 0; i < x.length; ++i)
            for (int j = 0; j < x.length; ++j) g[i] += H[i][j] * x[j];
        return g;
    }

    private static int[] freeIndices(boolean[] fixed) {
        int count = 0;
        for (boolean f : fixed) if (!f) ++count;
        final int[] free = new int[count];
        int k = 0;
        for (int i = 0; i < fixed.length; ++i) if (!fixed[i]) free[k++] = i;
        return free;
    }

    private static int indexOf(int[] array, int value) {
        for (int k = 0; k < array.length; ++k) if (array[k] == value) return k;
        return -1;
    }

    /**
     * Solves H_FF d = -g_F by Cholesky factorization with a tiny ridge, so that a singular (but
     * semi-definite) H_FF still gives one of its minimizers.
     */
    private static double[] newtonStep(double[][] H, double[] g, int[] free, double scale) throws GRBException {
        final int m = free.length;
        final double[][] L = new double[m][m];
        for (int a = 0; a < m; ++a) {
            for (int b = 0; b <= a; ++b) {
                double sum = H[free[a]][free[b]] + (a == b ? 1e-10 * scale : 0d);
                for (int k = 0; k < b; ++k) sum -= L[a][k] * L[b][k];
                if (a == b) {
                    if (sum <= 0) throw new GRBException("Q matrix is not positive semi-definite");
                    L[a][a] = Math.sqrt(sum);
                } else {
                    L[a][b] = sum / L[b][b];
                }
            }
        }
        final double[] y = new double[m];
        for (int a = 0; a < m; ++a) {
            double sum = -g[free[a]];
            for (int k = 0; k < a; ++k) sum -= L[a][k] * y[k];
            y[a] = sum / L[a][a];
        }
        final double[] d = new double[m];
        for (int a = m - 1; a >= 0; --a) {
            double sum = y[a];
            for (int k = a + 1; k < m; ++k) sum -= L[k][a] * d[k];
            d[a] = sum / L[a][a];
        }
        return d;
    }

    /**
     * True if the step solves H_FF d = -g_F up to the ridge, i.e. the face has a minimum. A
     * gradient part in the null space of H_FF leaves a large residual: the objective falls
     * without end along that direction.
     */
    private static boolean reachesMinimum(double[][] H, double[] g, int[] free, double[] d, double scale) {
        for (int a = 0; a < free.length; ++a) {
            double residual = g[free[a]];
            for (int b = 0; b < free.length; ++b) residual += H[free[a]][free[b]] * d[b];
            if (Math.abs(residual) > 1e-6 * scale) return false;
        }
        return true;
    }
}
