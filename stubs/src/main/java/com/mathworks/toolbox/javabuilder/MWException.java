// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** Failure of the MATLAB runtime or of a call into it. */
public class MWException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MWException(String message)
    {
        super(message);
    }
}
