/*
 * Fits and evaluates a smooth two-dimensional thin-plate spline surface z(x, y) through scattered
 * points. setup builds and solves an (n+3)-square linear system that gives n kernel weights plus
 * an affine term a1 + ax*x + ay*y. interp then sums the kernel over the stored centres and passes
 * the result through a softplus. A fitted surface can be written to a three-line text file and
 * read back, and cloned with its own copies of the arrays.
 */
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

public final class RbfThinPlate implements Cloneable{
    public int _npts;
    /**
     * _w holds the n kernel weights followed by a1, ax and ay, so its length is _npts+3; the three
     * scalar fields repeat its last three entries.
     */
    public double[] _x, _y, _w;
    public double _a1, _ax, _ay;
    /**
     * exp(0) is 1, the constant added inside the logarithm in interp.
     */
    private static final double LIMIT = Math.exp(0d);

    public RbfThinPlate(){}

    public RbfThinPlate(double[] x, double[] y, double[] z){
        setup(x, y, z, 0d);
    }

    public RbfThinPlate(double[] x, double[] y, double[] z, double svalue){
        setup(x, y, z, svalue);
    }

    // Reads three whitespace-separated lines: x, y and the weights followed by a1, ax, ay
    public RbfThinPlate(File file) throws IOException, NumberFormatException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            _x = getArrayFromFile(reader);
            _y = getArrayFromFile(reader);
            _w = getArrayFromFile(reader);

            // With n points the weight line must hold n+3 values, so at least two points are
            // required; for example, 2 points need 5 weights.
            if (_w.length < 5 || _x.length != _y.length || _x.length != _w.length - 3) throw new IOException("Wrong file format.");

            _npts = _x.length;
            _a1 = _w[_npts];
            _ax = _w[_npts+1];
            _ay = _w[_npts+2];
        } 
    }
    
    private static double[] getArrayFromFile(BufferedReader reader) throws IOException, NumberFormatException{
        String line = reader.readLine();
        if (line == null) throw new IOException("Wrong file format.");
        // Leading whitespace on a line yields an empty first token, which makes parseDouble throw
        // NumberFormatException.
        String[] split = line.split("\\s+");
        double[] values = new double[split.length];
        for (int i=0; i<split.length; ++i){
            values[i] = Double.parseDouble(split[i]);
        }
        return values;
    }

    private static void writeArrayToFile(BufferedWriter writer, double[] array) throws IOException {
        for (int i=0; i<array.length; ++i){
            writer.write(Double.toString(array[i]));
            if (i < array.length - 1) writer.write(" ");
        }
        writer.write("\n");
    }
    
    public void saveToFile(File file) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writeArrayToFile(writer, _x);
            writeArrayToFile(writer, _y);
            // The affine terms sit at the end of _w, so these three lines are enough for the file
            // constructor to restore the surface.
            writeArrayToFile(writer, _w);
        }
    }
    
    private void setup(double[] x, double[] y, double[] z, double svalue) {
        final int Nd = _npts = z.length;
        if (Nd != x.length || Nd != y.length) {
            throw new IllegalArgumentException("arrays of unequal length");
        }
        // The caller's arrays are kept by reference, so later changes to them alter what interp
        // returns.
        _x = x;
        _y = y;
        // The top-left n×n block holds the kernel values and the border rows and columns hold [1,
        // x, y]. The bottom-right 3×3 block stays zero, as new matrices start zeroed. Together
        // these force the weights to sum to zero and to be orthogonal to x and y.
        final DenseMatrix64F L = new DenseMatrix64F(Nd+3, Nd+3);
        for (int r=0; r<Nd; ++r) {
            for (int c=0; c<Nd; ++c){
                if (r != c){
                    double s2 = dist2(r, c, x, y);
                    // The kernel s2*ln(s2) on squared distance equals 2r²ln r; for example, points
                    // (0,0) and (1,1) give s2=2 and an entry of 2·ln2 ≈ 1.386. The zero test
                    // avoids log(0) for coincident points.
                    L.set(r, c, s2 != 0.0 ? s2*Math.log(s2) : 0.0);
                } else {
                    // The diagonal takes svalue instead of the kernel's 0. With 0 the surface
                    // passes exactly through each z, while larger values relax the fit.
                    L.set(r, c, svalue);
                }
            }
        }


        for (int r=0; r<Nd; ++r) {
            L.set(r, Nd, 1d);
            L.set(r, Nd+1, x[r]);
            L.set(r, Nd+2, y[r]);
        }
        for (int c=0; c<Nd; ++c){
            L.set(Nd, c, 1d);
            L.set(Nd+1, c, x[c]);
            L.set(Nd+2, c, y[c]);
        }

        // The last three right-hand entries stay zero, which matches the side conditions in the
        // border rows.
        final DenseMatrix64F rhs = new DenseMatrix64F(Nd+3, 1);
        for (int i=0; i<Nd; ++i){
            rhs.set(i, 0, z[i]);
        }

        try {
            LinearSolver solver = LinearSolverFactory.lu(L.numRows);
            if (!solver.setA(L)) throw new IllegalArgumentException("singular system");
            DenseMatrix64F coef = new DenseMatrix64F(L.numRows, 1);
            solver.solve(rhs, coef);
            _w = coef.data;
        } catch (Exception e){
            e.printStackTrace();
        }

        _a1 = _w[_npts];
        _ax = _w[_npts+1];
        _ay = _w[_npts+2];
    }
    
    public final double interp(double xf, double yf) {
        double wval, sum=0.0;
        final int npts = _npts;
        for (int i=0; i<npts; ++i) {
            final double dx = xf - _x[i];
            final double dy = yf - _y[i];
            final double s2 = dx*dx + dy*dy;
            // The kernel tends to 0 at a centre, so that term is skipped, as in setup.
            if (s2 != 0.0) {
                sum += _w[i] * (s2*Math.log(s2));
            }
        }
        wval = sum;   
        wval += _a1 + _ax*xf + _ay*yf;
        // smooth lower bound: log(exp(v) + 1)
        return Math.log(Math.exp(wval)+LIMIT);
    }
    
    private static double dist2(int a, int b, double[] x, double[] y){
        final double dx = x[a] - x[b];
        final double dy = y[a] - y[b];
        return dx*dx + dy*dy;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The arrays are copied, so writes to a clone's public arrays do not reach the original.
        RbfThinPlate clone = (RbfThinPlate) super.clone();
        clone._x = Arrays.copyOf(_x, _x.length);
        clone._y = Arrays.copyOf(_y, _y.length);
        clone._w = Arrays.copyOf(_w, _w.length);
        return clone;
    }
}
