// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** Options for making a component's runtime instance: CTF extract location and source. */
public class MWComponentOptions
{
    private MWCtfExtractLocation extractLocation;

    private MWCtfSource ctfSource;

    public MWComponentOptions(MWCtfExtractLocation extractLocation, MWCtfSource ctfSource)
    {
        this.extractLocation = extractLocation;
        this.ctfSource = ctfSource;
    }

    public MWComponentOptions(MWComponentOptions other)
    {
        this(other.extractLocation, other.ctfSource);
    }

    public MWCtfSource getCtfSource()
    {
        return ctfSource;
    }

    public void setCtfSource(MWCtfSource ctfSource)
    {
        this.ctfSource = ctfSource;
    }
}
