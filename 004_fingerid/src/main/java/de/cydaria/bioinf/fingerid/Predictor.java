/*
 * Holds one binary SVM model over a precomputed kernel and turns a multiple-kernel row into a
 * decision value and a Platt-scaled probability. Models are read from and written to the LIBSVM
 * model text format, where each support vector is a coefficient plus a 1-based index into the
 * training compounds. Confusion counts, a ParameterC and a realIndex are also carried; they are
 * stored and returned but take no part in prediction.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class Predictor {

    protected int realIndex;
    protected double rho, probB, probA;
    /**
     * Parallel to supportVectors with equal length, which the constructor checks.
     */
    protected double[] coefficients;
    /**
     * 1-based indices into the kernel row, as in the LIBSVM file.
     */
    protected int[] supportVectors;
    /**
     * Confusion counts as doubles, set by setStatistics and wrapped by getPerformance.
     */
    protected double tp, fp, tn, fn;
    protected ParameterC c;

    /**
     * No support vectors and all zeros: decision value 0, predict false, probability sigmoid(0) =
     * 0.5.
     */
    public static Predictor nullModel(int realIndex) {
        return new Predictor(realIndex, 0d, 0d, 0d, new double[0], new int[0]);
    }

    /**
     * Decision value is always -1 (rho 1, no support vectors). With probA -100 the sigmoid
     * argument is 100, so the probability is about 3.7e-44.
     */
    public static Predictor negativeModel(int realIndex) {
        return new Predictor(realIndex, 1d, -100d, 0d, new double[0], new int[0]);
    }


    /**
     * Argument order is rho, probA, probB. The arrays are stored by reference.
     */
    public Predictor(int realIndex, double rho, double probA, double probB, double[] coeffs, int[] vectors) {
        if (coeffs.length!=vectors.length) throw new IllegalArgumentException("Numbers of support vectors and coefficients differ");
        this.rho = rho;
        this.probA = probA;
        this.probB = probB;
        this.coefficients = coeffs;
        this.supportVectors = vectors;
        this.realIndex = realIndex;
    }


    public double getProbB() {
        return probB;
    }

    public void setProbB(double probB) {
        this.probB = probB;
    }

    public double getProbA() {
        return probA;
    }

    public void setProbA(double probA) {
        this.probA = probA;
    }

    /**
     * Strictly greater than 0, so a decision value of exactly 0 predicts false.
     */
    public boolean predict(double[] kernel) {
        return predictValue(kernel)>0d;
    }

    /**
     * Platt scaling of the raw decision value with the stored probA and probB.
     */
    public double estimateProbability(double[] kernel) {
        return sigmoid_predict(predictValue(kernel),probA,probB);
    }

    public void setStatistics(PredictionPerformance performance) {
        this.tp = performance.getTp();
        this.fp = performance.getFp();
        this.tn = performance.getTn();
        this.fn = performance.getFn();
    }

    public PredictionPerformance getPerformance() {
        return new PredictionPerformance(tp, fp, tn, fn);
    }

    public int getRealIndex() {
        return realIndex;
    }

    public void setStatistics(double tp, double fp, double tn, double fn) {
        this.tp = tp;
        this.fp = fp;
        this.tn = tn;
        this.fn = fn;
    }

    public void setParameterC(ParameterC c) {
        this.c = c;
    }

    public ParameterC getParameterC() {
        return c;
    }

    public void setRealIndex(int realIndex) {
        this.realIndex = realIndex;
    }

    public double getTp() {
        return tp;
    }

    public double getFp() {
        return fp;
    }

    public double getTn() {
        return tn;
    }

    public double getFn() {
        return fn;
    }

    /**
     * Example: coefficients [0.5, -0.2], supportVectors [1, 3], kernel [0.8, 0.1, 0.4] and rho 0.1
     * give 0.5*0.8 - 0.2*0.4 - 0.1 = 0.22. An index equal to kernel.length passes the check
     * because it maps to the last entry.
     */
    public double predictValue(double[] kernel) {
        double sum = 0d;
        for (int i=0; i < supportVectors.length; ++i) {
            if (supportVectors[i] > kernel.length)
                throw new IllegalArgumentException("support vector " + supportVectors[i] + " beyond the kernel row of " + kernel.length + " training compounds");
            sum += coefficients[i]*kernel[supportVectors[i]-1];
        }
        sum -= rho;
        return sum;
    }

    public static Predictor parseModelFile(File f) throws IOException {
        final String mname = f.getName();
        // The file name up to its last dot is the realIndex, e.g. 42.model gives 42. A name
        // without a dot, or with a non-numeric prefix, throws.
        final int realIndex = Integer.parseInt(mname.substring(0, mname.lastIndexOf('.')));
        return parseModelFile(f, realIndex);
    }
    public static Predictor parseModelFile(File f,int realIndex) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new FileReader(f))) {
            return parseModel(reader, realIndex);
        }
    }
    /**
     * Uses realIndex 0. The reader is not closed here.
     */
    public static Predictor parseModel(Reader someReader) throws IOException {
        return parseModel(someReader, 0);
    }
    public static Predictor parseModel(Reader someReader, int realIndex) throws IOException {
        final BufferedReader reader = (someReader instanceof BufferedReader) ? (BufferedReader)someReader : new BufferedReader(someReader);
        String line=null;
        int mode = 0;
        double rho=0d,probB=0d,probA=0d;
        double[] coefficients=null;
        int[] supportVectors=null;
        int k=0;
        // Mode 0 reads header key/value lines until the SV line; mode 1 reads one support vector
        // per line. total_sv must precede the entries because it allocates the arrays, and more
        // entries than total_sv overflow them. Missing rho, probA or probB lines leave 0.
        while ((line=reader.readLine())!=null) {
            if (mode==0) {
                if (line.startsWith("total_sv")) {
                    final int num = Integer.parseInt(line.split("\\s+")[1]);
                    coefficients = new double[num];
                    supportVectors = new int[num];
                } else if (line.startsWith("label")) {
                    // Only the label order 1 then -1 is accepted, so a positive decision value
                    // stands for label 1.
                    if (!line.startsWith("label 1 -1")) throw new IOException("strange order of labels");
                } else if (line.startsWith("probA")) {
                    probA = Double.parseDouble(line.split("\\s+")[1]);
                } else if (line.startsWith("probB")) {
                    probB = Double.parseDouble(line.split("\\s+")[1]);
                } else if (line.startsWith("rho")) {
                    rho = Double.parseDouble(line.split("\\s+")[1]);
                } else if (line.startsWith("SV")) {
                    mode=1;
                }
            } else {
                // Splitting on whitespace or colon turns "0.5 0:17" into [0.5, 0, 17], giving the
                // coefficient and, after the 0 feature index, the training index. Shorter lines
                // such as blank ones are skipped.
                final String[] tokens = line.split("\\s+|:");
                if (tokens.length<3) continue;
                coefficients[k]=Double.parseDouble(tokens[0]);
                supportVectors[k]=Integer.parseInt(tokens[2]);
                ++k;
            }
        }
        return new Predictor(realIndex, rho, probA, probB, coefficients, supportVectors);
    }

    public static double sigmoid_predict(double decision_value, double A, double B)
    {
        // Computes 1/(1+exp(A*f+B)) in two equal forms so that exp only ever gets a non-positive
        // argument and cannot overflow. Example: f 0.22, A -2, B 0 give fApB -0.44 and
        // 1/(1+0.644), about 0.61.
        double fApB = decision_value*A+B;
        if (fApB >= 0)
            return Math.exp(-fApB)/(1.0+Math.exp(-fApB));
        else
            return 1.0/(1+Math.exp(fApB));
    }

    /**
     * Writes the format that parseModel reads back. The writer is neither flushed nor closed here.
     * In nr_sv, coefficients of 0 count as negative.
     */
    public void writeModel(BufferedWriter someWriter) throws IOException {
        // parseModel ignores svm_type, kernel_type and nr_class; only total_sv, rho, label, probA,
        // probB and SV matter on reading.
        someWriter.write("svm_type c_svc");
        someWriter.newLine();
        someWriter.write("kernel_type precomputed");
        someWriter.newLine();
        someWriter.write("nr_class 2");
        someWriter.newLine();
        someWriter.write("total_sv ");
        someWriter.write(String.valueOf(supportVectors.length));
        someWriter.newLine();
        someWriter.write("rho ");
        someWriter.write(String.valueOf(rho));
        someWriter.newLine();
        someWriter.write("label 1 -1");
        someWriter.newLine();
        someWriter.write("probA ");
        someWriter.write(String.valueOf(probA));
        someWriter.newLine();
        someWriter.write("probB ");
        someWriter.write(String.valueOf(probB));
        someWriter.newLine();
        // Counts by sign for the nr_sv line, which parseModel does not read.
        int pos=0, neg=0;
        for (int k=0; k < coefficients.length; ++k)
            if (coefficients[k]>0) ++pos;
            else ++neg;
        assert pos+neg == supportVectors.length;
        someWriter.write("nr_sv ");
        someWriter.write(String.valueOf(pos));
        someWriter.write(" ");
        someWriter.write(String.valueOf(neg));
        someWriter.newLine();
        someWriter.write("SV");
        someWriter.newLine();
        // Each entry becomes "coefficient 0:index", the three tokens parseModel splits back apart.
        for (int k=0; k < supportVectors.length; ++k) {
            someWriter.write(String.valueOf(coefficients[k]));
            someWriter.write(" 0:");
            someWriter.write(String.valueOf(supportVectors[k]));
            someWriter.newLine();
        }
    }
}
