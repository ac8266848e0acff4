/*
 * Stand-in for gurobi.GRBEnv of the commercial Gurobi Optimizer. There is no licence to check and
 * nothing to hold, so an environment is only the owner of its models.
 */
package gurobi;

/**
 * Environment in which models are built.
 */
public class GRBEnv {

    private boolean disposed;

    public GRBEnv() {
    }

    /**
     * After this no new model may be built in the environment.
     */
    public void dispose() {
        disposed = true;
    }

    void checkOpen() throws GRBException {
        if (disposed) throw new GRBException("environment has been disposed");
    }
}
