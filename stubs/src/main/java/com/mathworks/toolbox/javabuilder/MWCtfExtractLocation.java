// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** Where a component's CTF archive is extracted to; null path means the runtime's cache. */
public class MWCtfExtractLocation
{
    public static final MWCtfExtractLocation EXTRACT_TO_CACHE = new MWCtfExtractLocation(null);

    private final String path;

    public MWCtfExtractLocation(String path)
    {
        this.path = path;
    }

    @Override
    public String toString()
    {
        return path == null ? "cache" : path;
    }
}
