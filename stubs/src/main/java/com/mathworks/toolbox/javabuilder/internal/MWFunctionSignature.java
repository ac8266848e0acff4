// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder.internal;

/** Name and argument counts of a MATLAB function in a component. */
public class MWFunctionSignature
{
    public final int numOutputs;
    public final boolean hasVarargout;
    public final String name;
    public final int numInputs;
    public final boolean hasVarargin;

    public MWFunctionSignature(int numOutputs, boolean hasVarargout, String name, int numInputs,
                               boolean hasVarargin)
    {
        this.numOutputs = numOutputs;
        this.hasVarargout = hasVarargout;
        this.name = name;
        this.numInputs = numInputs;
        this.hasVarargin = hasVarargin;
    }
}
