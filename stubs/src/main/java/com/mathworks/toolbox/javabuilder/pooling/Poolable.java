// Stand-in for the MATLAB Runtime's javabuilder type of the same name (the runtime is a host program
// that is not available here). Only what the project's files call.
package com.mathworks.toolbox.javabuilder.pooling;

import java.rmi.Remote;

/** Marker for component interfaces that can be served from a pool over RMI. */
public interface Poolable extends Remote
{
}
