/*
 * Fits and evaluates a thin plate spline surface by calling MATLAB functions through one shared
 * IntRecalMatlab connector. A static initializer creates the connector once. If that fails, the
 * error is kept and every fit, load, save or interpolation call rethrows it. The fitted model
 * lives in an MWStructArray, produced either by fit_surface or by deserializing a file, and
 * surface_interp evaluates it.
 */
package de.cydaria.bioinf.polymer.recal;

import com.mathworks.toolbox.javabuilder.MWArray;
import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import daldetix.IntRecalMatlab;

/**
 * class for thin plate splines that uses Matlab for fitting
 * and interpolation
 */
public class MatlabThinPlate implements ThinPlateSpline, Cloneable {
	
	/**
	 * Null when creation failed; EXC then holds the cause.
	 */
	static IntRecalMatlab CONNECTOR;
	static Throwable EXC;	
	static {
		try {
			CONNECTOR = new IntRecalMatlab();
		} catch (Throwable e) {
			EXC = e;
		}
	}
	
	private MWStructArray tps;
	
	public MatlabThinPlate(double[] x, double[] y, double[] z) throws Throwable {
		// Passes -1 as lam when no value is given.
		this.setup(x,y,z,-1);
	}
	
	public MatlabThinPlate(double[] x, double[] y, double[] z, double lam) throws Throwable {
		this.setup(x,y,z,lam);
	}
	
	/**
	 * Checks the lengths before touching MATLAB, wraps each input as a MATLAB double array and
	 * asks fit_surface for one output, the fitted struct.
	 */
	private void setup(double[] x, double[] y, double[] z, double lam) throws Throwable {
		if (x.length != y.length || y.length != z.length) {
			throw new IllegalArgumentException("arrays of unequal length");
		}
		if (CONNECTOR != null){
			MWNumericArray xa = new MWNumericArray(x, MWClassID.DOUBLE);
			MWNumericArray ya = new MWNumericArray(y, MWClassID.DOUBLE);
			MWNumericArray za = new MWNumericArray(z, MWClassID.DOUBLE);
			MWNumericArray la = new MWNumericArray(lam, MWClassID.DOUBLE);
			try {
				tps = (MWStructArray) CONNECTOR.fit_surface(1, xa, ya, za, la)[0];
			} finally {
				MWArray.disposeArray(xa);
				MWArray.disposeArray(ya);
				MWArray.disposeArray(za);
				MWArray.disposeArray(la);
			}
		}else {
			throw EXC;
		}
	}
	
	@Override
	public void setup(File file) throws Throwable {
		if (CONNECTOR != null){
			byte[] serFC = Files.readAllBytes(Paths.get(file.getPath()));
			// Replaces the model with the struct read from bytes in the form saveToFile writes.
			tps = (MWStructArray) MWStructArray.deserialize(serFC);
		}else {
			throw EXC;
		}
	}
	
	@Override
	public void saveToFile(File file) throws Throwable {
		if (CONNECTOR != null){
			byte[] serFC = tps.serialize();
			Files.write(Paths.get(file.getPath()), serFC);
		}else {
			throw EXC;
		}
	}
	
	@Override
	public double interp(double x, double y) throws Throwable {
		if (CONNECTOR != null){
			MWNumericArray xa = new MWNumericArray(x, MWClassID.DOUBLE);
			MWNumericArray ya = new MWNumericArray(y, MWClassID.DOUBLE);
			MWNumericArray za = (MWNumericArray) CONNECTOR.surface_interp(1, tps, xa, ya)[0];
			// Reads the single result as one double before the MATLAB arrays are disposed.
			double z = za.getDouble();
			MWArray.disposeArray(xa);
			MWArray.disposeArray(ya);
			MWArray.disposeArray(za);
			return z;
		}else {
			throw EXC;
		}
	}
	
	@Override
	public double[] interp(double[] x, double[] y) throws Throwable {
		if (x.length != y.length) {
			throw new IllegalArgumentException("arrays of unequal length");
		}
		if (CONNECTOR != null){	
			MWNumericArray xa = new MWNumericArray(x, MWClassID.DOUBLE);
			MWNumericArray ya = new MWNumericArray(y, MWClassID.DOUBLE);
			try {
				MWNumericArray za = (MWNumericArray) CONNECTOR.surface_interp(1, tps, xa, ya)[0];
				// Reads the results into a Java array before za is disposed, giving one value per
				// input point.
				double[] z = za.getDoubleData();
				MWArray.disposeArray(za);
				return z;
			} finally {
				MWArray.disposeArray(xa);
				MWArray.disposeArray(ya);
			}
		}else {
			throw EXC;
		}
	}
	
	@Override
	protected Object clone() throws  CloneNotSupportedException {		
		if (CONNECTOR != null){	
			MatlabThinPlate res = (MatlabThinPlate) super.clone();
			// A serialize and deserialize round trip gives the clone its own struct instead of
			// sharing tps.
			res.tps = (MWStructArray) MWStructArray.deserialize(this.tps.serialize());
			return res;
		}else {
			// clone cannot throw a Throwable, so the startup failure is wrapped in an unchecked
			// exception.
			throw new RuntimeException(EXC);
		}
	}
	
}
