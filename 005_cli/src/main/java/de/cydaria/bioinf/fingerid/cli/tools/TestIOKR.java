/*
 * Compares two ways of ranking database candidates for annotated spectra: an IOKR model and CSI
 * fingerprint scoring, both driven by the same kernel values from a loaded prediction model. For
 * each input file, the first experiment is run through SIRIUS with its annotated formula and
 * preprocessed. Candidates with that formula are scored by both methods and sorted best first.
 * getRanks then finds the rank range of the annotated structure in each list, and one
 * tab-separated line per file goes to iokr_ranking.csv and to standard output.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.collect.Range;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.iokr.IOKRModel;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestIOKR implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final Prediction prediction = Prediction.loadFromFile(config.fingeridFile(), true);
        System.out.println("Predictors loaded");
        final IOKRModel model = prediction.getFingerid().getIOKRModel();
        System.out.println(String.valueOf(model));
        final Sirius sirius = new Sirius();
        final FingerblastScoring scorer = config.getScoring(prediction);
        final MaskedFingerprintVersion mkv = prediction.getFingerid().getMaskedFingerprintVersion();
        // The IOKR model carries its own mask, separate from the CSI predictors' mask, so each
        // candidate fingerprint is masked separately for each scorer.
        final MaskedFingerprintVersion iokrMask = model.getFingerprintVersion();
        try {
            final PrintStream print = new PrintStream("iokr_ranking.csv");
            try {
            // Columns are the file name, the best and worst tied rank under IOKR and under CSI
            // scoring, and the candidate count.
            print.println("name\tiokr.min\tiokr.max\tcsi.min\tcsi.max\tn");
            final ChemicalDatabase db = config.getChemDB();
            try {
            List<File> alLFiles = new ArrayList<>();
            // Arguments may be files or directories; a directory contributes only its direct
            // entries, with no further descent.
            for (String n : config.getArgs()) {
                File f = new File(n);
                if (f.isDirectory())
                    alLFiles.addAll(Arrays.asList(f.listFiles()));
                else alLFiles.add(f);
            }
            for (File file : alLFiles) {
                // Only the first experiment in each file is evaluated.
                Ms2Experiment experiment = sirius.parseExperiment(file).next();
                InChI inchi = experiment.getAnnotation(InChI.class);
                // find best tree
                IdentificationResult ir = sirius.compute(experiment, experiment.getMolecularFormula());
                SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, experiment);
                // One kernel computation feeds both predictors, so ranking differences come from
                // the models and not from preprocessing.
                double[][] kernelValues = prediction.computeCenteredNormalizedKernelValues(pre.spectrum, pre.tree, pre.precursorMz);
                ProbabilityFingerprint platts = new ProbabilityFingerprint(mkv,prediction.predictPlattsFromCenteredNormalizedKernels(kernelValues));
                double[] iokr = model.getPredictor().predict(kernelValues);

                List<FingerprintCandidate> fps = db.lookupStructuresAndFingerprintsByFormula(experiment.getMolecularFormula());
                ArrayList<Scored<FingerprintCandidate>> scored = new ArrayList<>();
                ArrayList<Scored<FingerprintCandidate>> scoredCSI = new ArrayList<>();
                // The scorer is prepared once with the query's Platt probabilities before all
                // candidates are scored.
                scorer.prepare(platts);
                for (FingerprintCandidate f : fps) {
                    final double score= model.getScorer().computeScore(iokrMask.mask(f.getFingerprint()), iokr);
                    scored.add(new Scored<FingerprintCandidate>(f, score));
                    final double csiScore = scorer.score(platts, mkv.mask(f.getFingerprint()));
                    scoredCSI.add(new Scored<FingerprintCandidate>(f,csiScore));
                }
                // Both lists are sorted by descending score, which the tie walk in getRanks relies
                // on.
                Collections.sort(scored, Scored.<FingerprintCandidate>desc());
                Collections.sort(scoredCSI, Scored.<FingerprintCandidate>desc());
                Range<Integer> iokrList = getRanks(scored, inchi);
                Range<Integer> csiList = getRanks(scoredCSI, inchi);
                print.println(CliUtils.removeExtName(file) + "\t" + iokrList.lowerEndpoint() + "\t" + iokrList.upperEndpoint() + " \t" + csiList.lowerEndpoint() + "\t" + csiList.upperEndpoint() + "\t" +fps.size());
                System.out.println(CliUtils.removeExtName(file) + "\t" + iokrList.lowerEndpoint() + "\t" + iokrList.upperEndpoint() + " \t" + csiList.lowerEndpoint() + "\t" + csiList.upperEndpoint() + "\t" +fps.size());
            }
            } finally {
                // The database connection is closed even if scoring a file fails; the rank file is
                // closed afterwards in the outer finally.
                db.close();
            }
            } finally {
                print.close();
            }
            prediction.shutdown();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the 1-based rank range the true structure shares with equally scored neighbours.
     * Example: scores [5,4,4,4,2] with the match at index 2 give [2,4]. Without a match it returns
     * [1,n]; an empty list gives [0,0].
     */
    protected Range<Integer> getRanks(List<Scored<FingerprintCandidate>> list, InChI inchi) {
        int rank=0;
        for (Scored<FingerprintCandidate> fpc : list) {
            if (inchi.key2D().equals(fpc.getCandidate().getInchiKey2D())) {
                int r=rank-1;
                double optScore = fpc.getScore();
                // Walks backwards past every earlier candidate whose score does not exceed the
                // match's score, which in a descending list means ties; r stops at the last
                // strictly higher score or at -1.
                for (; r >=0 && optScore>=list.get(r).getScore(); --r);
                int minRank = r+1;
                // Walks forward past candidates scoring at least as high as the match, stopping at
                // the first strictly lower score or at the end of the list.
                for (r=rank+1; r<list.size() && optScore<=list.get(r).getScore(); ++r);
                int maxRank = r-1;
                // Converts the 0-based indices to 1-based ranks.
                return Range.closed(minRank+1, maxRank+1);
            }
            ++rank;
        }
        return Range.closed(Math.min(1, list.size()), list.size());
    }

    @Override
    public String getName() {
        return "iokr";
    }

    @Override
    public String getDescription() {
        return "test iokr";
    }
}
