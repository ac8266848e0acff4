/*
 * Recalibrates one classifier per fingerprint property and reports how well each performs.
 * Decision values are first pooled per property from cross-validation files and from independent
 * spectra whose true fingerprint is known through an InChI annotation. A sigmoid (A, B) is then
 * fitted for each property, stored in its Predictor, and the model file is rewritten. Finally
 * confusion counts go to a statistics file and F1 summaries are printed. The FPDec array is the
 * shared state, one entry per predictor, and it is filled in both collection phases before any
 * fitting happens.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.io.Files;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.openscience.cdk.exception.CDKException;

public class IndependentDecisionValues implements CliTool  {

    /**
     * Returns 1/(1+exp(A*d+B)), a probability that falls as A*d+B grows; for example A=-2, B=0,
     * d=1 gives fApB=-2, so the result is 1/(1+e^-2), about 0.88. Both branches compute the same
     * value.
     */
    static double sigmoid_predict(double decision_value, double A, double B)
    {
        double fApB = decision_value*A+B;
        // branch on the sign to avoid overflow in exp
        if (fApB >= 0)
            return Math.exp(-fApB)/(1.0+Math.exp(-fApB));
        else
            return 1.0/(1+Math.exp(fApB)) ;
    }


    @Override
    public void run(ToolSet tools, final Configuration config, Reporter reporter) {
        reporter.report(this, "start predicting independent data");
        final Prediction prediction = TestF.buildPrediction(config);
        final Fingerprinter fingerprinter = config.getFingerprinter();
        try {
            final ChemicalDatabase db = config.getFingerprintDb();
            final Sirius sirius = config.getSirius();
            final SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());
            // decs[k] is built from predictor k, so later loops can pair decision value k, masked
            // truth bit k and predictor k by position.
            final FPDec[] decs = new FPDec[prediction.getFingerid().numberOfFingerprints()];
            for (int k=0; k < decs.length; ++k) {
                decs[k] = new FPDec(prediction.getFingerid().getPredictors()[k]);
            }
            reporter.report(this, "Add crossvalidation results");
            {
                final List<Compound> compounds = config.getCompounds();
                // Rows follow the order of config.getCompounds(); fps[i][k] is the masked truth
                // bit of property k for compound i.
                final boolean[][] fps = new boolean[compounds.size()][];
                for (int k=0; k < compounds.size(); ++k) {
                    fps[k] = prediction.getFingerid().getMaskedFingerprintVersion().mask(config.getFingerprint(compounds.get(k))).toBooleanArray();
                }
                for (int k=0; k < decs.length; ++k) {
                    int i=0;
                    // Each line holds one decision value, and line i is taken to belong to
                    // compound i, so the file needs at most one line per compound, in compound
                    // order.
                    for (String line : Files.readLines(config.decisionValuePredictionFile(decs[k].index), config.getCharset())) {
                        double value = Double.parseDouble(line);
                        // The true bit decides which pool gets the value; the pools later become
                        // the +1 and -1 labels of the sigmoid fit.
                        if (fps[i][k]) {
                            decs[k].positives.add(value);
                        } else {
                            decs[k].negatives.add(value);
                        }
                        ++i;
                    }
                }
            }
            reporter.report(this, "Predict independent data");
            try (final BufferedWriter bw = KernelToNumpyConverter.getWriter(config.getIndependentOutputFile())){

                for (File f : config.getIndependentFiles()) {

                    // 1. compute decision values
                    final Ms2Experiment experiment = sirius.parseExperiment(f).next();
                    final InChI inchi = experiment.getAnnotation(InChI.class);
                    // A spectrum without an InChI annotation has no known truth, so it adds no
                    // output row and no decision values.
                    if (inchi==null) continue;

                    // When the database knows the InChI, the first returned candidate's
                    // fingerprint is the truth.
                    final List<FingerprintCandidate> candidate = db.lookupFingerprintsByInchi(Arrays.asList(new CompoundCandidate(inchi)));
                    final Fingerprint truth; final boolean[] truthFingerprint;
                    if (candidate.isEmpty()) {
                        // compute fingerprint directly from the InChI
                        truth = ((BooleanFingerprint)prediction.getFingerid().getMaskedFingerprintVersion().mask(new BooleanFingerprint(config.getFingerprintVersion(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(inchi.in2D)))))).asBooleans();
                        truthFingerprint = truth.toBooleanArray();
                    } else {
                        truth = prediction.getFingerid().getMaskedFingerprintVersion().mask(candidate.get(0).getFingerprint());
                        truthFingerprint = truth.toBooleanArray();
                    }
                    final IdentificationResult result = sirius.compute(experiment,experiment.getMolecularFormula());
                    final FTree tree = result.getResolvedTree();
                    preprocessor.preprocessTrees(tree);
                    // One decision value per predictor, in the same order as decs and the masked
                    // truth bits.
                    final double[] values = prediction.predictDecisionValues(preprocessor.preprocess(experiment,tree), tree, preprocessor.getPrecursorMass(tree));


                    // Per-file counts, used only for the printed line below, with a decision value
                    // of zero or more counted as a positive prediction.
                    PredictionPerformance.Modify perf = new PredictionPerformance(0,0,0,0).modify();
                    // Each output row has the file name without extension, the InChI key, the 2D
                    // InChI, the truth as a 0/1 string, then every decision value, all separated
                    // by tabs.
                    bw.write(CliUtils.removeExtName(f)); bw.write('\t');
                    bw.write(inchi.key); bw.write('\t');
                    bw.write(inchi.in2D); bw.write('\t');
                    bw.write(truth.toOneZeroString());
                    for (int i=0; i < values.length; ++i) {
                        bw.write('\t');
                        bw.write(String.valueOf(values[i]));
                    }
                    bw.newLine();
                    // A zero pseudo count and no relabeling make done() report the raw counts of
                    // this one spectrum.
                    perf.setPseudoCount(0);
                    perf.setRelabeling(false);
                    // Besides the per-file counts, each independent value joins the same pool as
                    // the cross-validation values for that property.
                    for (int k=0; k < values.length; ++k) {
                        if (truthFingerprint[k]) {
                            perf.update(true,values[k] >= 0);
                            decs[k].positives.add(values[k]);
                        } else {
                            perf.update(false,values[k] >= 0);
                            decs[k].negatives.add(values[k]);
                        }
                    }
                    System.out.println(f.getName() + " (" + experiment.getPrecursorIonType().toString() + "): " + perf.done());
                }
            }
            reporter.report(this,"predict sigmoid function and make statistics");


            for (FPDec dec : decs) {
                // n is the size of the pool, so xs and ys fit exactly: positives occupy the first
                // slots with label 1 and negatives follow with label -1.
                int n = dec.positives.size()+dec.negatives.size();
                double[] pos = dec.positives.toArray();
                double[] neg = dec.negatives.toArray();
                double[] xs = new double[n];
                double[] ys = new double[n];
                int i=0;
                for (double d : pos) {
                    xs[i]=d;
                    ys[i]=1;
                    ++i;
                }
                for (double d : neg) {
                    xs[i]=d;
                    ys[i]=-1;
                    ++i;
                }
                double[] ab = new double[2];
                // The fitted slope goes into ab[0] and the intercept into ab[1].
                Train.sigmoid_train(n,xs,ys,ab);
                dec.A = ab[0];
                dec.B = ab[1];

                // Performance is measured on the same pooled values used for fitting, with 0.5 as
                // the cut-off; p >= 0.5 holds exactly when A*d+B <= 0.
                for (double d : pos) {
                    dec.performance.update(true, sigmoid_predict(d,dec.A,dec.B)>=0.5);
                }
                for (double d : neg) {
                    dec.performance.update(false, sigmoid_predict(d,dec.A,dec.B)>=0.5);
                }
                System.out.println(dec);
            }
            reporter.report(this, "Update models");

            prediction.getFingerid().getPredictors();
            // Predictor i pairs with decs[i] because decs was built from the predictors in this
            // same order.
            for (int i=0; i < decs.length; ++i) {
                final Predictor predictor = prediction.getFingerid().getPredictors()[i];
                predictor.setProbA(decs[i].A);
                predictor.setProbB(decs[i].B);
                // done() turns the accumulated counts into a PredictionPerformance for the
                // predictor.
                predictor.setStatistics(decs[i].performance.done());
                // The model file is chosen by the predictor's real index and rewritten with the
                // new sigmoid parameters and statistics.
                try (final BufferedWriter newModelWriter = KernelToNumpyConverter.getWriter(config.modelFile(predictor.getRealIndex()))){
                    predictor.writeModel(newModelWriter);
                }
            }
            reporter.report(this, "Write statistics");
            {
                int above75 = 0;
                TDoubleArrayList top = new TDoubleArrayList();
                try (final BufferedWriter bw = KernelToNumpyConverter.getWriter(new File(config.getStatisticsDir(), "final.csv"))){
                    for (FPDec dec : decs) {
                        final PredictionPerformance p = dec.performance.done();
                        // Every property is written to the file, but only those whose smaller
                        // class has at least 25 examples count toward the F1 summaries.
                        if (p.getSmallerClassSize()>=25) {
                            top.add(p.getF());
                            if (p.getF()>=0.75) ++above75;
                        }
                        // Columns are the real property index, TP, FP, TN and FN, tab-separated.
                        bw.write(String.valueOf(dec.index));
                        bw.write('\t');
                        bw.write(String.valueOf(p.getTp()));
                        bw.write('\t');
                        bw.write(String.valueOf(p.getFp()));
                        bw.write('\t');
                        bw.write(String.valueOf(p.getTn()));
                        bw.write('\t');
                        bw.write(String.valueOf(p.getFn()));
                        bw.write('\n');
                    }
                    System.out.println("Number of molecular properties with F1 >= 0.75 is "+above75);
                    // Sorting and then reversing puts the F1 values in descending order, so each
                    // top-N average uses the best N properties.
                    top.sort();
                    top.reverse();
                    // Each average is printed only when at least that many qualifying properties
                    // exist; with 1500, only the top-1000 line appears.
                    if (top.size() >= 1000){
                        double avg = 0;
                        for (int i=0; i < 1000; ++i) avg += top.get(i);
                        avg/=1000;
                        System.out.println("Average F1 of top 1000 properties: " + avg);
                    }
                    if (top.size() >= 2000){
                        double avg = 0;
                        for (int i=0; i < 2000; ++i) avg += top.get(i);
                        avg/=2000;
                        System.out.println("Average F1 of top 2000 properties: " + avg);
                    }
                    if (top.size() >= 2500){
                        double avg = 0;
                        for (int i=0; i < 2500; ++i) avg += top.get(i);
                        avg/=2500;
                        System.out.println("Average F1 of top 2500 properties: " + avg);
                    }
                }
            }


        } catch (IOException e) {
            // An I/O failure at any stage stops the remaining stages, so models written before it
            // stay updated while later ones do not.
            reporter.error(this,e);
        } catch (CDKException e) {
            // A CDKException is passed to the reporter, and the prediction is still shut down by the finally
            // block.
            reporter.error(this,e);
        } finally {
            // Runs whether the stages complete or an exception was reported.
            prediction.shutdown();
        }
    }

    @Override
    public String getName() {
        // Name under which this tool is selected.
        return "indep-dec";
    }

    @Override
    public String getDescription() {
        return "compute decision values of independent test data";
    }

    /**
     * Per-property state: pooled decision values split by true label, the fitted sigmoid
     * parameters, and the confusion counts gathered after fitting.
     */
    protected static class FPDec {
        TDoubleArrayList positives;
        TDoubleArrayList negatives;
        int index;
        PredictionPerformance.Modify performance;

        /**
         * Both stay 0 until the sigmoid is fitted, so toString before fitting shows A = 0, B = 0.
         */
        double A,B;
        Predictor predictor;

        public FPDec(Predictor predictor) {
            this.predictor = predictor;
            this.index = predictor.getRealIndex();
            performance = new PredictionPerformance(0,0,0,0).modify();
            this.B = this.A = 0;
            this.positives = new TDoubleArrayList();
            this.negatives = new TDoubleArrayList();
        }

        @Override
        public String toString() {
            // Prints the real index, the performance and the fitted parameters in one line.
            return index  +": " + performance.done().toString() + " (A = " + A + ", B = " + B + ")";
        }
    }
}
