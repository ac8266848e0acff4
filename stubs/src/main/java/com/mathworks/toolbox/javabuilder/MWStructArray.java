// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** A MATLAB struct array; only the runtime makes one (serialize/deserialize come from MWArray). */
public class MWStructArray extends MWArray
{
    private static final long serialVersionUID = 1L;
}
