// Stand-in for the MATLAB Runtime's javabuilder type of the same name. The MATLAB Runtime is a host
// program that is not available here: newInstance always throws MWException("... runtime not
// available ..."), so no MWMCR is ever made and callers take their failure path.
package com.mathworks.toolbox.javabuilder.internal;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWException;

import java.util.Arrays;
import java.util.List;

/** A component's instance of the MATLAB runtime. */
public class MWMCR
{
    private MWMCR()
    {
    }

    public static MWMCR newInstance(MWComponentOptions options, Class<?> factory, String name,
                                    String id, int[] version) throws MWException
    {
        throw new MWException("MATLAB runtime not available (component " + name + ", version "
                + version[0] + "." + version[1] + "." + version[2] + ")");
    }

    /** The inputs of a call as a list. */
    public static List<Object> getRhsCompat(Object[] rhs, MWFunctionSignature signature)
    {
        return Arrays.asList(rhs);
    }

    public void invoke(List lhs, List rhs, MWFunctionSignature signature) throws MWException
    {
        throw new MWException("MATLAB runtime not available");
    }

    public void runMain(MWFunctionSignature signature, String[] args) throws MWException
    {
        throw new MWException("MATLAB runtime not available");
    }

    public void dispose()
    {
    }
}
