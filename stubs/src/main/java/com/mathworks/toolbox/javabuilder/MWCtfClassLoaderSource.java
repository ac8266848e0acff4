// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** CTF archive read as a resource through the class loader of the given class. */
public class MWCtfClassLoaderSource extends MWCtfSource
{
    private final Class<?> anchor;

    public MWCtfClassLoaderSource(Class<?> anchor)
    {
        this.anchor = anchor;
    }

    @Override
    public String toString()
    {
        return "class loader of " + anchor.getName();
    }
}
