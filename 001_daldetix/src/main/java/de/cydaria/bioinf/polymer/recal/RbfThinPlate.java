package de.cydaria.bioinf.polymer.recal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.LinearSolverFactory;
import org.ejml.interfaces.linsol.LinearSolver;

/**
 * Class for thin plate splines
 *
 */
public final class RbfThinPlate implements Cloneable, ThinPlateSpline{
	
	public int _npts;
	
	public double[] _x;
	
	public double[] _y;
	
	/**
	 * Length _npts + 3: the weights of the control points, followed by a1, ax and ay.
	 */
	public double[] _w;
	
	public double _a1;
	
	public double _ax;
	
	public double _ay;
	
	
	/**
	 * Leaves all arrays null; setup(File) must run before interp or saveToFile.
	 */
	public RbfThinPlate(){}
	
	public RbfThinPlate(double[] X, double[] Y, double[] Z){
		this.setup(X,Y,Z, 0.);
	}
	
	public RbfThinPlate(double[] X, double[] Y, double[] Z, double r){
		this.setup(X,Y,Z, r);
	}
	
	/**
	 * Reads a spline written by saveToFile; see setup(File).
	 */
	public RbfThinPlate(File file) throws IOException, NumberFormatException{
		this.setup(file);
	}
	
	private final static double[] getArrayFromFile(BufferedReader r) throws IOException, NumberFormatException{
		String line = r.readLine();
		if (line == null){
			throw new IOException("Wrong file format.");
		}
		// Leading white space or an empty line gives an empty first token, which makes parseDouble
		// throw NumberFormatException.
		String[] sp = line.split("\\s+");
		double[] a = new double[sp.length];
		for (int i=0, imax=a.length; i<imax; ++i){
			a[i] = Double.parseDouble(sp[i]);
		}
		return a;
	}
	
	private final static void writeArrayToFile(BufferedWriter w, double[] array) throws IOException{
		for (int i=0, imax=array.length; i<imax; ++i){
			w.write(Double.toString(array[i]));
			if (i < imax-1)
				w.write(" ");
		}
		w.write("\n");
	}
	
	/**
	 * Init a thin plate spline from the given file. Each row of the file should contain a set of doubles seperated by
	 * any amount of white space (except newlines obviously).
	 * Rows have to appear in the following order:
	 * 1. the x coordinates of the control points
	 * 2. the y coordinates of the control points
	 * 3. the weights of the control points followed by a1, ax and ay
	 * @param file A file containing two dimensional control points
	 * @throws IOException If the file could not be read
	 * @throws NumberFormatException If the file contains strings that could not be parsed to numbers
	 */
	@Override
	public void setup(File file) throws IOException, NumberFormatException{
		try (BufferedReader _r = new BufferedReader(new FileReader(file))){
			_x = getArrayFromFile(_r);
			_y = getArrayFromFile(_r);
			_w = getArrayFromFile(_r);
			// Needs n x and n y values and n + 3 weights, with n of at least 2. For example, 2
			// points need a weight row of 5 numbers.
			if (_w.length < 5 || !(_x.length == _y.length && _x.length == _w.length - 3)){
				throw new IOException("Wrong file format.");
			}
			_npts = _x.length;				
			_a1 = _w[_npts];
			_ax = _w[_npts+1];
			_ay = _w[_npts+2];
		}
	}
	
	/**
	 * Save the control points to a file. Each row contains a set of doubles seperated by
 	 * one whitespace. Rows appear in the following order:
	 * 1. the x coordinates of the control points
	 * 2. the y coordinates of the control points
	 * 3. the weights of the control points followed by a1, ax and ay
	 * @param file where the file should be written
	 * @throws IOException if file could not be written
	 */
	@Override
	public void saveToFile(File file) throws IOException{
		try (BufferedWriter _w = new BufferedWriter(new FileWriter(file))){
			writeArrayToFile(_w, _x);
			writeArrayToFile(_w, _y);
			writeArrayToFile(_w, this._w);
		}
	}
	
	private final void setup(double[] X, double[] Y, double[] Z, double r){
		// Maps r to the diagonal entry. A value in (0,1) becomes 1/r, so 0.25 gives 4. A value of
		// 1 or more gives 0. A value of 0 or less, including the default, gives Double.MAX_VALUE.
		if (r > 0.){
			if (r < 1.){
				r = 1./r;
			}else{
				r = 0.; //smooth really
			}
		}else{
			r = Double.MAX_VALUE;
		}
		_npts = Z.length;
		if (_npts != X.length || _npts != Y.length){
			throw new IllegalArgumentException("arrays of unequal length");
		}
		//Control points
		_x = Arrays.copyOf(X, X.length);
		_y = Arrays.copyOf(Y, Y.length);
		
		//Matrix to solve
		DenseMatrix64F m = new DenseMatrix64F(_npts + 3, _npts+3);
		for (int i=0; i<_npts; ++i){
			//The first part of this matrix contains the distances between the different control points
			//multiplied by their logarithm.
			for (int j=0; j<_npts; ++j){
				if (i != j){
					double d = dist2(i,j,X,Y);
					// d is the squared distance, so d*log(d) equals 2·r²·log r. interp uses the
					// same form, so the weights and the evaluation agree.
					m.set(i,j, d*Math.log(d));
				}else{ //or we are introducing a smoothness r
					m.set(i,j, r);
				}
			}
			//The second part contains three columns that contain the x and y coordinates of the respective control
			//points and a column of "1"s.
			m.set(i, _npts, 1.);
			m.set(i, _npts+1, X[i]);
			m.set(i, _npts+2, Y[i]);
		}
		// The last three entries of z stay 0. The weights therefore sum to zero, and so do their
		// products with x and with y.
		for (int i=0; i<_npts; ++i){
			//The last three rows contain a row of "1"s and the x and y coordinates of the control points.
			m.set(_npts, i, 1.);
			m.set(_npts+1, i, X[i]);
			m.set(_npts+2, i, Y[i]);
		}
		
		//Vector that contains the heights to map to for the ordinary constraint part. In the last three values
		//are 0s.
		DenseMatrix64F z = new DenseMatrix64F(_npts + 3, 1);
		for (int i=0; i<_npts; ++i){
			z.set(i, 0, Z[i]);
		}
		
		//Solve m*w = z for w (matrix solving)
		try{
			// If solving throws, the stack trace is printed and _w keeps its earlier value.
			LinearSolver<DenseMatrix64F> solver = LinearSolverFactory.lu(m.numRows);
			solver.setA(m);
			DenseMatrix64F w = new DenseMatrix64F(m.numRows,1);
			solver.solve(z, w);	
			// The backing array of the (n+3)×1 result, so its order matches the rows of m.
			_w = w.data;
		}catch (Exception e){
			e.printStackTrace();
		}
		//Only for better reading access
		_a1 = _w[_npts];
		_ax = _w[_npts+1];
		_ay = _w[_npts+2];
	}
	
	@Override
	public double interp(double x, double y){
		//Control points weighted with the distances to these points
		double r = 0.;
		for (int i=0; i<_npts; ++i){
			//distance from point (x,y) to current control point
			double dX = x - _x[i];
			double dY = y - _y[i];
			double dist2 = dX*dX + dY*dY;
			// The kernel is 0 at a control point. Skipping it avoids 0 * log(0), which is NaN.
			if (dist2 != 0.)
				r += _w[i] * (dist2 * Math.log(dist2)); 
		}
		r += _a1 + _ax*x + _ay*y;
		// Negative surface values are clamped to 0.
		return  Math.max(r, 0);
	}
	
	@Override
	public final double[] interp(double[] x, double[] y){
		// The length is taken from x, so y must have at least as many entries.
		double[] r = new double[x.length];
		
		for (int i=0; i<x.length; ++i){
			//Control points weighted with the distances to these points
			for (int j=0; j<_npts; ++j){
				//distance from point (x,y) to current control point
				double dX = x[i] - _x[j];
				double dY = y[i] - _y[j];
				double dist2 = dX*dX + dY*dY;
				// Same zero-distance skip as in the single-point interp.
				if (dist2 != 0.)
					r[i] += _w[j] * (dist2 * Math.log(dist2)); 
			}
			r[i] += _a1 + _ax*x[i] + _ay*y[i];
			r[i] = Math.max(r[i], 0);
		}
		return r;
	}
	
	private static double dist2(int a, int b, double[] x, double[] y){
		double dx = x[a] - x[b];
		double dy = y[a] - y[b];
		return dx*dx + dy*dy;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// super.clone shares the arrays. Copying them keeps the clone independent of the original.
		RbfThinPlate t = (RbfThinPlate) super.clone();
		t._x = Arrays.copyOf(this._x, this._x.length);
		t._y = Arrays.copyOf(this._y, this._y.length);
		t._w = Arrays.copyOf(this._w, this._w.length);
		return t;
	}
}
