// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** CTF archive read from a directory. */
public class MWCtfDirectorySource extends MWCtfSource
{
    private final String directory;

    public MWCtfDirectorySource(String directory)
    {
        this.directory = directory;
    }

    @Override
    public String toString()
    {
        return "directory " + directory;
    }
}
