/*
 * Stand-in for gurobi.GRBQuadExpr of the commercial Gurobi Optimizer.
 */
package gurobi;

import java.util.ArrayList;
import java.util.List;

/**
 * A sum of quadratic terms c*x*y and linear terms c*x.
 */
public class GRBQuadExpr {

    final List<GRBVar[]> quadVars = new ArrayList<>();
    final List<Double> quadCoeffs = new ArrayList<>();
    final List<GRBVar> linVars = new ArrayList<>();
    final List<Double> linCoeffs = new ArrayList<>();

    public GRBQuadExpr() {
    }

    public void addTerm(double coeff, GRBVar var1, GRBVar var2) {
        quadVars.add(new GRBVar[]{var1, var2});
        quadCoeffs.add(coeff);
    }

    public void addTerm(double coeff, GRBVar var) {
        linVars.add(var);
        linCoeffs.add(coeff);
    }
}
