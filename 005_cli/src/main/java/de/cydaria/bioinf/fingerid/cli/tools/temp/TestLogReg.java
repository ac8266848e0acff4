/*
 * Runs a small logistic-regression check on synthetic data and writes the resulting matrices to
 * disk. run builds 40 examples, trains a LogisticRegression for each candidate C and keeps the C
 * with the best mean F1 on those same rows. It then retrains with that C and prints the
 * performance of each label column. performance and meanF1 turn label and prediction matrices into
 * scores, and any value above zero counts as positive. The weights, labels and features go to
 * files named W, Y and X in the working directory.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.LogisticRegression;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class TestLogReg implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        double[][] F = new double[40][4];
        double[][] Y = new double[F.length][1];

        // The fixed seed makes every run produce the same 40 rows.
        Random r = new Random(1337);
        for (int i=0; i < F.length; ++i){
            double[] x = F[i];
            double[] y = Y[i];
            x[0] = r.nextDouble();
            x[1] = r.nextDouble();
            x[2] = r.nextDouble();
            // The constant fourth column of 1 acts as a bias term, so the learned weights can
            // include an intercept.
            x[3] = 1d;
            // Labels are +1 or -1 from a fixed linear rule, e.g. x = (0.5, 0.1, 0.6) gives 0.5 +
            // 0.3 - 1.2 = -0.4, so y = -1.
            y[0] = ((x[0] + 3*x[1] - 2*x[2]) > 0) ? 1 : -1;
        }
        double[][] X = F;

        final LogisticRegression regression = new LogisticRegression(X, Y);
        double[] cvalues = new double[]{1};
        double bestC = 1; double bestF=0;
        for (double c : cvalues) {
            regression.train(c);
            final double[][] Y_ = regression.predict(X);
            final double f1 = meanF1(performance(Y, Y_));
            System.out.printf("%2.3f: %f\n", c,f1);
            // With >= a later C that ties the best F1 replaces the earlier one.
            if (f1 >= bestF) {
                bestF = f1; bestC = c;
            }
        }
        System.out.println("----------------");
        regression.train(bestC);
        final double[][] pr = regression.predict(X);
        for (PredictionPerformance x : performance(Y, pr)) System.out.println(x);
        FileUtils.writeDoubleMatrix(new File("W"), regression.getW());
        FileUtils.writeDoubleMatrix(new File("Y"), Y);
        FileUtils.writeDoubleMatrix(new File("X"), X);
    }

    /**
     * Centers each column on zero mean in place, e.g. column values 1 and 3 have mean 2 and become
     * -1 and 1.
     */
    private void normalizeFeatureMatrix(double[][] F) {
        for (int j=0; j < F[0].length; ++j) {
            double exp = 0;
            for (int i=0; i < F.length; ++i) exp += F[i][j];
            exp /= F.length;
            for (int i=0; i < F.length; ++i) F[i][j] -= exp;
        }
    }

    private double meanF1(PredictionPerformance[] xs) {
        double f = 0;
        for (PredictionPerformance x : xs) f += x.getF();
        f /= xs.length;
        return f;
    }

    /**
     * Builds the linear-kernel Gram matrix, where entry (i, j) is the dot product of rows i and j.
     * Only j < i is computed and then mirrored, since the matrix is symmetric.
     */
    private double[][] kernelize(double[][] featureMatrix) {
        final double[][] kernel = new double[featureMatrix.length][featureMatrix.length];
        for (int i=0; i < kernel.length; ++i) {
            kernel[i][i] = dotProduct(featureMatrix[i], featureMatrix[i]);
            for (int j=0; j < i; ++j) {
                kernel[i][j] = kernel[j][i] = dotProduct(featureMatrix[i], featureMatrix[j]);
            }
        }
        return kernel;
    }

    private double dotProduct(double[] a, double[] b) {
        double sum = 0;
        for (int i=0; i < a.length; ++i) sum += (a[i] * b[i]);
        return sum;
    }

    private PredictionPerformance[] performance(double[][] Y, double[][] Y_) {
        // There is one accumulator per label column, and -1 labels count as negatives because only
        // values above zero are positive.
        final PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[Y[0].length];
        for (int i=0; i < performances.length; ++i) performances[i] = new PredictionPerformance().modify();
        for (int i=0; i < Y.length; ++i) {
            for (int j=0; j < Y[0].length; ++j) {
                performances[j].update(Y[i][j]>0, Y_[i][j]>0);
            }
        }
        final PredictionPerformance[] rs = new PredictionPerformance[performances.length];
        for (int i=0; i < performances.length; ++i) rs[i] = performances[i].done();
        return rs;
    }

    @Override
    public String getName() {
        return "logreg";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
