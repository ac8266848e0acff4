/*
 * Creates MWMCR instances for the component named "service". When the caller's options carry no
 * CTF source, the default source is filled in. That default is a class-loader CTF source built
 * from this class, with extraction to the cache. The class holds no mutable state and cannot be
 * instantiated.
 */
package com.mathworks.toolbox.javabuilder.webfigures.service;

import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfClassLoaderSource;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

public class ServiceMCRFactory
{
    /** Component's uuid */
    private static final String sComponentId = "service_35A8C28602233E82234F4035E0D2CF03";
    
    /** Component name */
    private static final String sComponentName = "service";
    
    /** Pointer to default component options */
    private static final MWComponentOptions sDefaultComponentOptions = 
        new MWComponentOptions(
            MWCtfExtractLocation.EXTRACT_TO_CACHE, 
            new MWCtfClassLoaderSource(ServiceMCRFactory.class)
        );
    
    
    private ServiceMCRFactory()
    {
        // Never called.
    }
    
    public static MWMCR newInstance(MWComponentOptions componentOptions) throws MWException
    {
        // With no CTF source, a new options object built from the caller's gets the default
        // source, leaving the caller's object unmodified; a null argument throws
        // NullPointerException here.
        if (null == componentOptions.getCtfSource()) {
            componentOptions = new MWComponentOptions(componentOptions);
            componentOptions.setCtfSource(sDefaultComponentOptions.getCtfSource());
        }
        // Passes the options, this class, the component name, the id and a fixed three-element int
        // array to MWMCR.newInstance, and returns its result.
        return MWMCR.newInstance(
            componentOptions, ServiceMCRFactory.class, sComponentName, 
            sComponentId,
			new int[]{8,5,0}
        );
    }
    
    public static MWMCR newInstance() throws MWException
    {
        // Uses the shared default options built above.
        return newInstance(sDefaultComponentOptions);
    }
}
