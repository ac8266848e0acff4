/*
 * Stand-in for gurobi.GRBVar of the commercial Gurobi Optimizer.
 */
package gurobi;

/**
 * A variable of a model; its value is set by GRBModel.optimize.
 */
public class GRBVar {

    final GRBModel model;
    final int index;
    final double lb, ub;
    double obj;
    double x = Double.NaN;

    GRBVar(GRBModel model, int index, double lb, double ub, double obj) {
        this.model = model;
        this.index = index;
        this.lb = lb;
        this.ub = ub;
        this.obj = obj;
    }

    /**
     * Value of the attribute; X is only there after a successful optimize.
     */
    public double get(GRB.DoubleAttr attr) throws GRBException {
        if (Double.isNaN(x)) throw new GRBException("no solution available: call optimize first");
        return x;
    }
}
