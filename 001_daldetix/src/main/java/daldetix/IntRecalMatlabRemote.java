/*
 * Declares remote-callable versions of the three MATLAB entry points, each taking an output count
 * and inputs, plus dispose; every method throws RemoteException.
 */
package daldetix;

import com.mathworks.toolbox.javabuilder.pooling.Poolable;

import java.rmi.RemoteException;

public interface IntRecalMatlabRemote extends Poolable
{
    Object[] fit_mixed_normal(int nargout, Object... rhs)
        throws RemoteException;
    Object[] fit_surface(int nargout, Object... rhs)
        throws RemoteException;
    Object[] surface_interp(int nargout, Object... rhs)
        throws RemoteException;
    void dispose() throws RemoteException;
}
