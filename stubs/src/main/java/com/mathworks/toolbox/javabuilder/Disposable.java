// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder;

/** Something that holds runtime resources and frees them on dispose. */
public interface Disposable
{
    void dispose();
}
