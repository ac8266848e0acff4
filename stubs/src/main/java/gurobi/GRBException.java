/*
 * Stand-in for gurobi.GRBException of the commercial Gurobi Optimizer.
 */
package gurobi;

/**
 * Thrown when a model can't be built or solved.
 */
public class GRBException extends Exception {

    public GRBException(String message) {
        super(message);
    }
}
