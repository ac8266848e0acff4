/*
 * Common contract for thin plate spline surfaces: load or save a fitted model, and interpolate
 * single points or point arrays.
 */
package de.cydaria.bioinf.polymer.recal;

import java.io.File;

public interface ThinPlateSpline {
	
	public void setup(File file) throws Throwable;
	
	public void saveToFile(File file) throws Throwable;
	
	public double interp(double x, double y) throws Throwable;
	
	public double[] interp(double[] x, double[] y) throws Throwable;
}
