// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

import java.util.Arrays;

/** A numeric MATLAB array, held here as a Java double vector. */
public class MWNumericArray extends MWArray
{
    private static final long serialVersionUID = 1L;

    private final double[] data;

    public MWNumericArray(double[] values, MWClassID classID)
    {
        // Only DOUBLE is used, so the class id needs no conversion.
        this.data = Arrays.copyOf(values, values.length);
    }

    public MWNumericArray(double value, MWClassID classID)
    {
        this(new double[]{value}, classID);
    }

    /** The first element. */
    public double getDouble()
    {
        return data[0];
    }

    public double[] getDoubleData()
    {
        return Arrays.copyOf(data, data.length);
    }
}
