package gurobi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GRBModelTest {

    /**
     * (x-2)^2 + (y+1)^2 + xy has its free minimum at (10/3, -8/3); y >= 0 holds y at 0, and then
     * x stops at 2 inside [0,5] or at the bound 1 of [0,1].
     */
    @Test
    void minimizesConvexQuadraticWithinBounds() throws GRBException {
        assertEquals(2d, solve(5d)[0], 1e-9);
        assertEquals(0d, solve(5d)[1], 1e-9);
        assertEquals(1d, solve(1d)[0], 1e-9);
        assertEquals(0d, solve(1d)[1], 1e-9);
    }

    @Test
    void objectiveWithoutLowerBoundIsUnbounded() throws GRBException {
        final GRBEnv env = new GRBEnv();
        final GRBModel model = new GRBModel(env);
        final GRBVar x = model.addVar(0d, Double.POSITIVE_INFINITY, 0d, GRB.CONTINUOUS, null);
        final GRBQuadExpr expr = new GRBQuadExpr();
        expr.addTerm(-1d, x);
        model.setObjective(expr, GRB.MINIMIZE);
        // Here the stubbed optimize throws GRBException on an unbounded objective, unlike Gurobi,
        // which returns normally and reports an unbounded or infeasible-or-unbounded model status.
        assertThrows(GRBException.class, model::optimize);
    }

    private static double[] solve(double upperX) throws GRBException {
        final GRBEnv env = new GRBEnv();
        final GRBModel model = new GRBModel(env);
        final GRBVar x = model.addVar(0d, upperX, 0d, GRB.CONTINUOUS, null);
        final GRBVar y = model.addVar(0d, Double.POSITIVE_INFINITY, 0d, GRB.CONTINUOUS, null);
        model.update();
        final GRBQuadExpr expr = new GRBQuadExpr();
        expr.addTerm(1d, x, x);
        expr.addTerm(1d, y, y);
        expr.addTerm(1d, x, y);
        expr.addTerm(-4d, x);
        expr.addTerm(2d, y);
        model.setObjective(expr, GRB.MINIMIZE);
        model.optimize();
        final double[] solution = {x.get(GRB.DoubleAttr.X), y.get(GRB.DoubleAttr.X)};
        model.dispose();
        env.dispose();
        return solution;
    }
}
