package daldetix;

import com.mathworks.toolbox.javabuilder.Disposable;
import com.mathworks.toolbox.javabuilder.MWComponentOptions;
import com.mathworks.toolbox.javabuilder.MWCtfDirectorySource;
import com.mathworks.toolbox.javabuilder.MWCtfExtractLocation;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.internal.MWComponentInstance;
import com.mathworks.toolbox.javabuilder.internal.MWFunctionSignature;
import com.mathworks.toolbox.javabuilder.internal.MWMCR;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The IntRecalMatlab class provides a Java interface to the MATLAB
 * functions <code>fit_mixed_normal</code>, <code>fit_surface</code> and
 * <code>surface_interp</code>.
 * The {@link #dispose} method <b>must</b> be called on a <code>IntRecalMatlab</code> 
 * instance when it is no longer needed to ensure that native resources allocated by this class 
 * are properly freed, and the MATLAB MCR component unloaded.
 */
public class IntRecalMatlab extends MWComponentInstance<IntRecalMatlab>
{
    /**
     * Tracks all instances of this class so that {@link #disposeAllInstances}
     * can dispose them.
     */
    private static final Set<Disposable> sInstances = new HashSet<Disposable>();

    /**
     * Maintains information used in calling the <code>fit_mixed_normal</code> MATLAB function.
     */
    private static final MWFunctionSignature sFit_mixed_normalSignature =
        new MWFunctionSignature(/* max outputs = */ 1,
                                /* has varargout = */ false, 
                                /* function name = */ "fit_mixed_normal",
                                /* max inputs = */ 3,
                                /* has varargin = */ false);

    /**
     * Maintains information used in calling the <code>fit_surface</code> MATLAB function.
     */
    private static final MWFunctionSignature sFit_surfaceSignature =
        new MWFunctionSignature(/* max outputs = */ 2,
                                /* has varargout = */ false, 
                                /* function name = */ "fit_surface",
                                /* max inputs = */ 4,
                                /* has varargin = */ false);

    /**
     * Maintains information used in calling the <code>surface_interp</code> MATLAB function.
     */
    private static final MWFunctionSignature sSurface_interpSignature =
        new MWFunctionSignature(/* max outputs = */ 1,
                                /* has varargout = */ false, 
                                /* function name = */ "surface_interp",
                                /* max inputs = */ 3,
                                /* has varargin = */ false);

    /**
     * Internal constructor used by the public constructors.
     * @param fMCR MCR used by this instance
     */
    private IntRecalMatlab(MWMCR fMCR) throws MWException
    {
        super(fMCR);
        // add this to sInstances
        synchronized(IntRecalMatlab.class) {
            // Registration happens only after super(fMCR) has returned, so a failed base
            // construction leaves nothing in sInstances. The class lock guards the unsynchronized
            // HashSet.
            sInstances.add(this);
        }
    }

    /**
     * Constructs a new instance of the <code>IntRecalMatlab</code> class.
     */
    public IntRecalMatlab() throws MWException
    {
        // This uses the factory defaults: the CTF is read through the factory class's class loader
        // and extracted to the cache location.
        this(DaldetixMCRFactory.newInstance());
    }

    /**
     * One path serves both as the CTF extraction location and as the directory the CTF is read
     * from.
     */
    private static MWComponentOptions getPathToComponentOptions(String path)
    {
        MWComponentOptions componentOptions = 
            new MWComponentOptions(new MWCtfExtractLocation(path), 
                                   new MWCtfDirectorySource(path));
        return componentOptions;
    }
    
    /**
     * Constructs a new instance of the <code>IntRecalMatlab</code> class. Use
     * this constructor to specify the options required to instantiate this
     * component.  The options will be specific to the instance of this
     * component being created.
     * @param endpoint Path to CTF archive
     * @throws MWException An error has occurred during the function call.
     */
    public IntRecalMatlab(String endpoint) throws MWException
    {
        // endpoint becomes both the extraction directory and the CTF source directory.
        this(DaldetixMCRFactory.newInstance(getPathToComponentOptions(endpoint)));
    }
    
    /**
     * Constructs a new instance of the <code>IntRecalMatlab</code> class. Use
     * this constructor to specify the options required to instantiate this
     * component.  The options will be specific to the instance of this
     * component being created.
     * @param componentOptions Options used to create the component's MCR
     * @throws MWException An error has occurred during the function call.
     */
    public IntRecalMatlab(MWComponentOptions componentOptions) throws MWException
    {
        // Options without a CTF source get the factory's default class-loader source, and the
        // object passed in is not modified.
        this(DaldetixMCRFactory.newInstance(componentOptions));
    }
    
    /** Frees native resources associated with this object */
    @Override
    public void dispose()
    {
        try {
            super.dispose();
        } finally {
            // This uses the same class lock as the constructor and disposeAllInstances, because
            // sInstances is a plain HashSet with no locking of its own.
            synchronized(IntRecalMatlab.class) {
                // Removal sits in finally so the instance leaves sInstances even when
                // super.dispose throws, and disposeAllInstances will not dispose it a second time.
                sInstances.remove(this);
            }
        }
    }
  
    /**
     * Creates a new MCR for this component and runs its main entry with the
     * given command-line arguments, then disposes the MCR.
     *
     * @param args Command-line arguments passed to the component.
     */
    public static void main(String[] args)
    {
        try {
            // This is a fresh MCR with default options, separate from any IntRecalMatlab instance
            // and never added to sInstances.
            MWMCR mcr = DaldetixMCRFactory.newInstance();
            // The fit_mixed_normal signature is the one handed to runMain, and args are passed
            // through as given.
            mcr.runMain( sFit_mixed_normalSignature, args);
            mcr.dispose();
        } catch (Throwable t) {
            // Any Throwable, including one from MCR creation, is printed and not rethrown, so main
            // returns normally.
            t.printStackTrace();
        }
    }
    
    
    /**
     * Calls dispose method for each outstanding instance of this class.
     */
    public static void disposeAllInstances()
    {
        // Holding the class lock for the whole sweep makes constructors on other threads wait
        // until the set has been cleared.
        synchronized(IntRecalMatlab.class) {
            // Each dispose removes its instance from sInstances, so the sweep runs over a copy.
            for (Disposable i : new HashSet<Disposable>(sInstances)) i.dispose();
            // After this, a second call finds nothing to dispose.
            sInstances.clear();
        }
    }

    /**
     * Provides the standard interface for calling the <code>fit_mixed_normal</code> MATLAB function with the given inputs.
     * 
     * Input arguments to standard interface methods may be Java primitives, Java 
     * objects representing MATLAB arrays, or any supported Java input types.  
     * Arguments passed as Java objects must match one of the supported 
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param nargout Number of outputs expected
     * @param rhs The inputs to the MATLAB function
     * @return Array of length nargout containing the function outputs. Outputs
     *         are returned as Java types if possible.  Array, cell and struct arrays
     *         of primitive Java types (e.g. double[][]), as well as scalar instances
     *         of MWNumericArray are converted to the corresponding Java type and
     *         returned as such.  Non-scalar instances of MWNumericArray, as well as
     *         all instances of any of the other MWArray subclasses are returned as
     *         MWArray instances.
     * @exception MWException An error has occurred during the function call.
     */
    public Object[] fit_mixed_normal(int nargout, Object... rhs)
        throws MWException
    {
        // There is one slot per requested output. A nargout of 0 gives an empty array, and a
        // negative nargout throws NegativeArraySizeException before MATLAB is reached. The
        // signature declares at most 1 output.
        Object[] lhs = new Object[nargout];
        // Arrays.asList gives a fixed-size list backed by lhs, so outputs stored into it appear in
        // the returned array. Inputs go through getRhsCompat with the same signature rather than
        // being wrapped directly.
        fMCR.invoke(Arrays.asList(lhs), 
                    MWMCR.getRhsCompat(rhs, sFit_mixed_normalSignature), 
                    sFit_mixed_normalSignature);
        return lhs;
    }

        /**
     * Provides the standard interface for calling the <code>fit_mixed_normal</code> MATLAB function with the given inputs.
     *
     * Input arguments to standard interface methods may be Java primitives, Java
     * objects representing MATLAB arrays, or any supported Java input types.
     * Arguments passed as Java objects must match one of the supported
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param lhs Array in which to place outputs.
     * @param rhs The inputs to the MATLAB function
     * @exception MWException An error has occurred during the function call.
     */
    public void fit_mixed_normal(Object[] lhs, Object[] rhs)
        throws MWException
    {
        // The caller sizes lhs, and the fixed-size view writes through to the caller's array.
        // Unlike the varargs overload, rhs is wrapped directly without getRhsCompat.
        fMCR.invoke(Arrays.asList(lhs), Arrays.asList(rhs), 
                    sFit_mixed_normalSignature);
    }

    /**
     * Provides the standard interface for calling the <code>fit_mixed_normal</code> MATLAB function with the given inputs.
     * 
     * The <code>fit_mixed_normal</code> function returns the results of the MATLAB function 
     * in the given array. Each vararg input argument to the MATLAB 
     * function must be passed as an Object, the type of which should be 
     * one of the acceptable subclasses of MWArray as listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, 
     *                                        <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex}, 
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported 
     *                                   array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     *
     * At most, three inputs will be sent to the <code>fit_mixed_normal</code> MATLAB function.
     *
     * @param lhs Array in which to place output.
     *
     * @param rhs The inputs to the MATLAB function.
     *
     *
     * @exception MWException An error has occurred during the function call.
     */
    public void fit_mixed_normal(List lhs, List rhs)
        throws MWException
    {
        // Both lists go to invoke unchanged, with no getRhsCompat conversion.
        fMCR.invoke(lhs, rhs, sFit_mixed_normalSignature);
    }

        /**
     * Provides the standard interface for calling the <code>fit_surface</code> MATLAB function with the given inputs.
     * 
     * Input arguments to standard interface methods may be Java primitives, Java 
     * objects representing MATLAB arrays, or any supported Java input types.  
     * Arguments passed as Java objects must match one of the supported 
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param nargout Number of outputs expected
     * @param rhs The inputs to the MATLAB function
     * @return Array of length nargout containing the function outputs. Outputs
     *         are returned as Java types if possible.  Array, cell and struct arrays
     *         of primitive Java types (e.g. double[][]), as well as scalar instances
     *         of MWNumericArray are converted to the corresponding Java type and
     *         returned as such.  Non-scalar instances of MWNumericArray, as well as
     *         all instances of any of the other MWArray subclasses are returned as
     *         MWArray instances.
     * @exception MWException An error has occurred during the function call.
     */
    public Object[] fit_surface(int nargout, Object... rhs)
        throws MWException
    {
        // fit_surface is the only function here that declares two outputs. For example,
        // fit_surface(2, a, b, c, d) yields an Object[2], while nargout 1 yields an Object[1]. A
        // negative nargout throws before the call.
        Object[] lhs = new Object[nargout];
        // This is the same write-through view over lhs as in fit_mixed_normal. The signature
        // declares up to 4 inputs.
        fMCR.invoke(Arrays.asList(lhs), 
                    MWMCR.getRhsCompat(rhs, sFit_surfaceSignature), 
                    sFit_surfaceSignature);
        return lhs;
    }

        /**
     * Provides the standard interface for calling the <code>fit_surface</code> MATLAB function with the given inputs.
     *
     * Input arguments to standard interface methods may be Java primitives, Java
     * objects representing MATLAB arrays, or any supported Java input types.
     * Arguments passed as Java objects must match one of the supported
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param lhs Array in which to place outputs.
     * @param rhs The inputs to the MATLAB function
     * @exception MWException An error has occurred during the function call.
     */
    public void fit_surface(Object[] lhs, Object[] rhs)
        throws MWException
    {
        // The caller sizes lhs, and up to 2 outputs are declared. rhs is wrapped directly, with no
        // getRhsCompat step.
        fMCR.invoke(Arrays.asList(lhs), Arrays.asList(rhs), 
                    sFit_surfaceSignature);
    }

    /**
     * Provides the standard interface for calling the <code>fit_surface</code> MATLAB function with the given inputs.
     * 
     * The <code>fit_surface</code> function returns the results of the MATLAB function 
     * in the given array. Each vararg input argument to the MATLAB 
     * function must be passed as an Object, the type of which should be 
     * one of the acceptable subclasses of MWArray as listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, 
     *                                        <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex}, 
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported 
     *                                   array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     *
     * At most, four inputs will be sent to the <code>fit_surface</code> MATLAB function.
     *
     * @param lhs Array in which to place outputs (may contain up to 2 MATLAB outputs)
     *
     * @param rhs The inputs to the MATLAB function.
     *
     *
     * @exception MWException An error has occurred during the function call.
     */
    public void fit_surface(List lhs, List rhs)
        throws MWException
    {
        // Both lists go to invoke unchanged. The signature declares up to 4 inputs and 2 outputs.
        fMCR.invoke(lhs, rhs, sFit_surfaceSignature);
    }

        /**
     * Provides the standard interface for calling the <code>surface_interp</code> MATLAB function with the given inputs.
     * 
     * Input arguments to standard interface methods may be Java primitives, Java 
     * objects representing MATLAB arrays, or any supported Java input types.  
     * Arguments passed as Java objects must match one of the supported 
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param nargout Number of outputs expected
     * @param rhs The inputs to the MATLAB function
     * @return Array of length nargout containing the function outputs. Outputs
     *         are returned as Java types if possible.  Array, cell and struct arrays
     *         of primitive Java types (e.g. double[][]), as well as scalar instances
     *         of MWNumericArray are converted to the corresponding Java type and
     *         returned as such.  Non-scalar instances of MWNumericArray, as well as
     *         all instances of any of the other MWArray subclasses are returned as
     *         MWArray instances.
     * @exception MWException An error has occurred during the function call.
     */
    public Object[] surface_interp(int nargout, Object... rhs)
        throws MWException
    {
        // surface_interp declares one output and three inputs, the same shape as fit_mixed_normal,
        // and nargout behaves the same way.
        Object[] lhs = new Object[nargout];
        // Outputs land in lhs through the array-backed list, and inputs are converted by
        // getRhsCompat against this signature.
        fMCR.invoke(Arrays.asList(lhs), 
                    MWMCR.getRhsCompat(rhs, sSurface_interpSignature), 
                    sSurface_interpSignature);
        return lhs;
    }

        /**
     * Provides the standard interface for calling the <code>surface_interp</code> MATLAB function with the given inputs.
     *
     * Input arguments to standard interface methods may be Java primitives, Java
     * objects representing MATLAB arrays, or any supported Java input types.
     * Arguments passed as Java objects must match one of the supported
     * signatures listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex},
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass
     *        <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass
     *        <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass
     *        <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported
     *        array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     * @param lhs Array in which to place outputs.
     * @param rhs The inputs to the MATLAB function
     * @exception MWException An error has occurred during the function call.
     */
    public void surface_interp(Object[] lhs, Object[] rhs)
        throws MWException
    {
        // The caller sizes lhs, and rhs is wrapped directly, with no getRhsCompat step.
        fMCR.invoke(Arrays.asList(lhs), Arrays.asList(rhs), 
                    sSurface_interpSignature);
    }

    /**
     * Provides the standard interface for calling the <code>surface_interp</code> MATLAB function with the given inputs.
     * 
     * The <code>surface_interp</code> function returns the results of the MATLAB function 
     * in the given array. Each vararg input argument to the MATLAB 
     * function must be passed as an Object, the type of which should be 
     * one of the acceptable subclasses of MWArray as listed below.
     *
     * <h3>Supported Input Signatures</h3>
     * <ul>
     *   <li> <b>2D real</b> double array:    {@link MWNumericArray}, {@link Double}, 
     *                                        <code>double[], double[][]</code><br>
     *   <li> <b>2D complex</b> double array:  {@link MWNumericArray}, {@link Complex}, 
     *                                        <code>Complex[], Complex[][], double[], double[][]</code><br>
     *   <li> <b>2D string</b> char array:     {@link MWCharArray}, {@link String}<br>
     *   <li> <b>2D boolean</b> array:         {@link MWLogicalArray}<br>
     *   <li> Other array types:               {@link MWArray} subclasses for all supported array types<br>
     *   <li> UTF-8 encoded string values:     {@link String}<br>
     * </ul>
     *
     * <h3>Supported Output Signatures</h3>
     * <ul>
     *   <li> Single numeric values:     <code>Object[]{ Double }</code>, <code>Object[]{ Complex }</code><br>
     *   <li> Arrays of numeric values:  <code>Object[]{</code> {@link MWNumericArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single logical values:     <code>Object[]{ Boolean }</code><br>
     *   <li> Arrays of logical values:  <code>Object[]{</code> {@link MWLogicalArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Single character values:   <code>Object[]{ Character }</code><br>
     *   <li> Arrays of character values: <code>Object[]{</code> {@link MWCharArray} or subclass 
     *                                   <code>}</code><br>
     *   <li> Other array types:          <code>Object[]{</code> {@link MWArray} subclasses for all supported 
     *                                   array types<code>}</code><br>
     *   <li> UTF-8 encoded string values: <code>Object[]{</code> {@link String} <code>}</code>
     * </ul>
     *
     *
     * At most, three inputs will be sent to the <code>surface_interp</code> MATLAB function.
     *
     * @param lhs Array in which to place output.
     *
     * @param rhs The inputs to the MATLAB function.
     *
     *
     * @exception MWException An error has occurred during the function call.
     */
    public void surface_interp(List lhs, List rhs)
        throws MWException
    {
        // Both lists go to invoke unchanged. The signature declares up to 3 inputs and 1 output.
        fMCR.invoke(lhs, rhs, sSurface_interpSignature);
    }

}
