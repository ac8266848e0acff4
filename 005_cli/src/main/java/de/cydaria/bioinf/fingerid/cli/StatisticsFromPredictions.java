/*
 * Counts true and false positives and negatives per fingerprint position by thresholding predicted
 * scores at 0.5 against boolean truth. makeStatistics builds these counts from a file line by
 * line, and compare does the same for one compound. mergeStatistics adds two per-position arrays.
 * useStatisticsForPredictors copies the counts into a trained model's predictors by position.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * Calculates prediction performances from a tab separated file (fingerprint in the fourth column, Platt scores from the fifth column on) and either sets the statistics in the predictors
 * or aggregates the performance per fingerprint position
 */
public class StatisticsFromPredictions {

    /**
     * Position k of perf goes to predictor k, so perf must not be longer than the predictor array;
     * any extra predictors keep their old statistics.
     */
    public static void useStatisticsForPredictors(TrainedCSIFingerId fp, PredictionPerformance[] perf) {
        for (int k=0; k < perf.length; ++k) {
            Predictor p = fp.getPredictors()[k];
            final PredictionPerformance pred = perf[k];
            p.setStatistics(pred.getTp(), pred.getFp(), pred.getTn(), pred.getFn());
        }
    }

    public static PredictionPerformance compare(boolean[] truth, double[] predictions) {
        int tp = 0, fn = 0, fp = 0, tn = 0;
        for (int k=0; k < truth.length; ++k) {
            // The threshold is strict: a score of exactly 0.5 counts as a negative prediction.
            // With truth true, 0.5 adds to fn and 0.51 adds to tp. predictions needs at least
            // truth.length entries.
            if (predictions[k]>0.5) {
                if (truth[k]) ++tp;
                else ++fp;
            } else {
                if (truth[k]) ++fn;
                else ++tn;
            }
        }
        return new PredictionPerformance(tp,fp,tn,fn);
    }

    /**
     * Sums the counts position by position, so tp 3 and tp 4 at one position give tp 7. The result
     * has x.length entries, so y needs at least as many.
     */
    public static PredictionPerformance[] mergeStatistics(PredictionPerformance[] x, PredictionPerformance[] y) {
        PredictionPerformance[] perf = new PredictionPerformance[x.length];
        for (int k=0; k < x.length; ++k) {
            PredictionPerformance xx = x[k], yy = y[k];
            perf[k] = new PredictionPerformance(xx.getTp()+yy.getTp(), xx.getFp()+yy.getFp(), xx.getTn()+yy.getTn(), xx.getFn()+yy.getFn());
        }
        return perf;
    }

    public static PredictionPerformance[] makeStatistics(File queryFile) throws IOException {
        PredictionPerformance[] perf = null;
        int[] tps=null, fns=null, tns=null, fps=null;
        try (BufferedReader br = Files.newBufferedReader(queryFile.toPath(), Charset.forName("UTF-8"))) {
            String s;
            while ((s = br.readLine()) != null) {
                final String[] tabs = s.split("\t");
                final boolean[] fingerprint = Fingerprinter.stringToBoolean(tabs[3]);
                // The array sizes come from the first line's fingerprint, so every later line is
                // expected to have the same length.
                if (perf == null) {
                    perf = new PredictionPerformance[fingerprint.length];
                    // clone yields separate zero-filled arrays of the same length, so the four
                    // counters never share storage.
                    tps = new int[fingerprint.length]; fns = tps.clone(); tns= tps.clone(); fps = tps.clone();
                }
                for (int k=0; k < fingerprint.length; ++k) {
                    // The score for position k sits at index 4+k of the split line. Position 0
                    // reads index 4 and position 2 reads index 6.
                    final double platt = Double.parseDouble(tabs[4+k]);
                    if (platt > 0.5) {
                        if (fingerprint[k])
                            ++tps[k];
                        else
                            ++fps[k];
                    } else {
                        if (fingerprint[k])
                            ++fns[k];
                        else
                            ++tns[k];
                    }
                }
            }
            // create statistics
            for (int k=0; k < perf.length; ++k) {
                perf[k] = new PredictionPerformance(tps[k], fps[k], tns[k], fns[k]);
            }
            return perf;
        }
    }
}
