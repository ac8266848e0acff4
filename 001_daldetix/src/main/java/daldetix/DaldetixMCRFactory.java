/*
 * Creates the MATLAB runtime (MWMCR) for the daldetix component. When the caller's options give no
 * CTF source, the source from the default options is filled in, which loads the archive through
 * this class's class loader.
 */
package daldetix;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfClassLoaderSource;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

public class DaldetixMCRFactory
{
    
    /** Component id */
    private static final String sComponentId = "mpolyrecal_6BB896B063D075F0B357D27438D2903C";
    
    /** Component name */
    private static final String sComponentName = "daldetix";
    
   
    /** Default component options */
    private static final MWComponentOptions sDefaultComponentOptions = 
        new MWComponentOptions(
            MWCtfExtractLocation.EXTRACT_TO_CACHE, 
            new MWCtfClassLoaderSource(DaldetixMCRFactory.class)
        );
    
    
    private DaldetixMCRFactory()
    {
        // Never called.
    }
    
    public static MWMCR newInstance(MWComponentOptions componentOptions) throws MWException
    {
        // A null componentOptions throws NullPointerException here. When the source is missing,
        // setCtfSource works on a new options object built from the given one, so the caller's
        // object is not changed.
        if (null == componentOptions.getCtfSource()) {
            componentOptions = new MWComponentOptions(componentOptions);
            componentOptions.setCtfSource(sDefaultComponentOptions.getCtfSource());
        }
        return MWMCR.newInstance(
            componentOptions, 
            DaldetixMCRFactory.class, 
            sComponentName, 
            sComponentId,
            new int[]{8,5,0}
        );
    }
    
    /**
     * The default options extract the CTF archive to the cache and already carry a CTF source, so
     * the overload uses them without building new options.
     */
    public static MWMCR newInstance() throws MWException
    {
        return newInstance(sDefaultComponentOptions);
    }
}
