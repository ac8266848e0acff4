/*
 * Stand-in for gurobi.GRB of the commercial Gurobi Optimizer (its jar needs a native library and a
 * licence). Only the constants the project uses.
 */
package gurobi;

/**
 * Constants for variable types, objective senses and attributes.
 */
public final class GRB {

    /** Variable type: continuous. */
    public static final char CONTINUOUS = 'C';

    /** Objective sense: minimize. */
    public static final int MINIMIZE = 1;

    /** Attributes with double values. */
    public enum DoubleAttr {
        /** Value of a variable in the current solution. */
        X
    }

    private GRB() {
    }
}
