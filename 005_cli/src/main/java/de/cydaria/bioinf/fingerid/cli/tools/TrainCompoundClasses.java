/*
 * Trains compound-class predictors and scores an independent test set with them. On first use, run
 * fetches or reads class labels for the training compounds, computes a Mask that picks the classes
 * to model, and saves it with an index file. Later runs read both files back. Unless
 * cross-validation output already exists, it labels every compound, trains one Predictor per
 * selected class from a precomputed kernel, and writes the models plus cross-validated Platt
 * predictions. If the independent file exists, it then scores each listed spectrum in parallel.
 * getCompoundClasses supplies labels for every stage and caches web-service answers as .fpt files.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyFireFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.fingerid.CrossvalidationResult;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.TrainResult;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONException;

/**
 * The only state is classyFireUrl, which run may overwrite from configuration before any label
 * lookup reads it.
 */
public class TrainCompoundClasses implements CliTool {

    /**
     * the address of ClassyFire's web service, config.json: classyfire.url
     */
    private String classyFireUrl = "http://classyfire.wishartlab.com";

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            // The default address is replaced only when the configuration path resolves, and the
            // resolved value must then be a String.
            final Object url = config.resolvePath("classyfire/url");
            if (url != null) classyFireUrl = (String) url;
            final File indepFile;
            // The first command-line argument names the independent test set; the prediction stage
            // later runs only if that file exists.
            if (config.getArgs().length > 0) indepFile = new File(config.getArgs()[0]);
            else indepFile = new File("predictions/independent.csv");

            File classDir = new File("compound_classes");
            if (!classDir.exists()) classDir.mkdirs();
            {
                final File labels = new File(classDir, "labels");
                if (!labels.exists()) labels.mkdirs();
            }
            File indizes = new File(classDir, "indizes.csv");
            // The ontology file fixes the absolute class order, and every unmasked label vector
            // and mask index refers to positions in it.
            ClassyFireFingerprintVersion classyFireFingerprintVersion = ClassyFireFingerprintVersion.loadClassyfire(new File(classDir, "chemont.csv.gz"));

            HashMap<String, Integer> name2absoluteIndex = new HashMap<>();
            {
                int n = classyFireFingerprintVersion.size();
                // Maps each class name to its absolute position; if a name occurred twice, the
                // later position would overwrite the earlier one.
                for (int i = 0; i < n; ++i) {
                    name2absoluteIndex.put(classyFireFingerprintVersion.getMolecularProperty(i).getName(), i);
                }
            }


            // Runs only while indizes.csv is absent, so its presence marks that class selection is
            // done, and deleting it on failure forces a retry next run.
            if (!indizes.exists()) {
                try {
                    final List<Compound> compounds = config.getCompounds();
                    HashMap<String,Compound> cms = new HashMap<>();
                    // Compounds sharing a 2D key collapse to one entry, the last one iterated
                    // winning, so each such structure counts once when choosing classes.
                    for (Compound c : compounds) cms.put(c.getInchi().key2D(),c);
                    // Labels here use a null mask, so the Mask is computed over full-length
                    // vectors covering all ontology classes.
                    boolean[][] subklasses = new boolean[cms.size()][];
                    int l = 0;
                    for (Compound c  : cms.values()) {
                        subklasses[l++] = getCompoundClasses(new File(classDir, "labels"), name2absoluteIndex, c, null);
                    }
                    // The last argument is half the deduplicated compound count, rounded down: 301
                    // unique compounds give 150.
                    Mask mask = Mask.compute(subklasses, 100, (int)Math.floor(cms.size() * .5));
                    int[] usedIndizes = mask.usedIndizes();
                    // Rows are written in usedIndizes order, and the reader below relies on that
                    // order to align names with masked positions.
                    try (BufferedWriter bw = KernelToNumpyConverter.getWriter(indizes)) {
                        for (int s=0; s < usedIndizes.length; ++s) {
                            bw.write(classyFireFingerprintVersion.getMolecularProperty(usedIndizes[s]).getName());
                            bw.write('\t');
                            bw.write(String.valueOf(usedIndizes[s]));
                            bw.newLine();
                        }
                    }
                    // The reader takes only the first line and splits it on tabs, so the mask must
                    // stay on one tab-separated line.
                    try (  BufferedWriter maskWriter = KernelToNumpyConverter.getWriter(new File(classDir, "classyfire.mask"))) {
                        maskWriter.write(mask.toString());
                        maskWriter.newLine();
                    }
                    System.out.println("Use " + usedIndizes.length + " molecular categories");
                } catch (IOException e) {
                    // Removing the partial index file makes the next run recompute the selection
                    // instead of reusing incomplete output.
                    indizes.delete();
                    throw new RuntimeException(e);
                }

            }
            final TObjectIntHashMap<String> klass2Index = new TObjectIntHashMap<>();
            final Mask mask;
            try {
                // The mask is reread from disk even right after computing it, so both paths use
                // the same persisted form.
                mask = Mask.fromString(Files.readAllLines(new File(classDir, "classyfire.mask").toPath(), Charset.forName("UTF-8")).get(0).split("\t"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            final List<String> index2Klass = new ArrayList<>();
            try {
                int i = 0;
                // Each row holds a class name and its index. The assert expects the indices to
                // follow the mask's used indices in file order.
                for (String line : Files.readAllLines(indizes.toPath())) {
                    final String[] tbs = line.split("\t");
                    klass2Index.put(tbs[0],Integer.parseInt(tbs[1]));
                    index2Klass.add(tbs[0]);
                    assert Integer.parseInt(tbs[1])==mask.usedIndizes()[i];
                    ++i;
                }
                // Existing cross-validation output is taken to mean models were already written,
                // so training is skipped and only the independent stage may run.
                if (new File("compound_classes/crossvalidation.matrix").exists()) {
                    reporter.report(this, "Skip training");
                } else {
                    System.out.println("Get class labels");
                    List<Compound> compounds = config.getCompounds();
                    // All configured compounds are used here, including duplicates by 2D key, and
                    // row k of inchis and klasses describes the same compound.
                    boolean[][] klasses = new boolean[compounds.size()][];
                    InChI[] inchis = new InChI[compounds.size()];
                    int k = 0;
                    for (Compound c : compounds) {
                        inchis[k] = c.getInchi();
                        // Masked labels keep only the selected classes, so each vector has
                        // usedIndizes().length entries.
                        klasses[k++] = getCompoundClasses(new File(classDir, "labels"), name2absoluteIndex, c, mask);
                    }
                    System.out.println("Read ALIGNF");
                    double[][] kernel = new KernelToNumpyConverter().readFromFile(config.getMKL());
                    System.out.println("Start training");
                    Train train = new Train(inchis, klasses, kernel);
                    train.setCSelections(config.getCSelection());
                    train.sequentialCrossvalidation(10);
                    // The C candidates and ten sequential folds are set before startTraining,
                    // which returns per-class predictors and the chosen C values in parameterCs.
                    TrainResult result = train.startTraining();
                    System.out.println("Write Results");
                    File models = new File(classDir, "models");
                    if (!models.exists()) models.mkdirs();
                    k=0;
                    int[] absi = mask.usedIndizes();
                    // Predictors come back in masked order, so predictor k gets absolute index
                    // absi[k] and is saved as absi[k].model; with usedIndizes [3, 17], the second
                    // model is 17.model.
                    for (Predictor p : result.predictors) {
                        p.setRealIndex(absi[k]);
                        try (BufferedWriter bw = KernelToNumpyConverter.getWriter(new File(models, absi[k] + ".model"))) {
                            p.writeModel(bw);
                        }
                        System.out.println(k+".) " + index2Klass.get(k) + ": " + p.getPerformance());
                        ++k;
                    }
                    System.err.println(Arrays.toString(result.parameterCs));
                    // The chosen C values are fixed before the final cross-validation, so its
                    // Platt predictions use the trained parameters.
                    train.setCForFingerprints(result.parameterCs);
                    CrossvalidationResult cr = train.startCrossvalidation();
                    new KernelToNumpyConverter().writeToFile(new File(classDir, "crossvalidation.matrix"), cr.plattPredictions);
                    try (BufferedWriter bw = KernelToNumpyConverter.getWriter(new File(classDir, "crossvalidation.csv"))) {
                        // One row per training compound gives name, 2D key, 2D InChI, the masked
                        // label bits as one 0/1 string, then one Platt value per class;
                        // plattPredictions is indexed class first, hence [j][k].
                        for (k=0; k < compounds.size(); ++k) {
                            bw.write(compounds.get(k).getName());
                            bw.write('\t');
                            bw.write(compounds.get(k).getInchi().key2D());
                            bw.write('\t');
                            bw.write(compounds.get(k).getInchi().in2D);
                            bw.write('\t');
                            for (boolean b : klasses[k]) bw.write(b ? '1' : '0');
                            for (int j=0; j < cr.plattPredictions.length; ++j) {
                                bw.write('\t');
                                bw.write(String.valueOf(cr.plattPredictions[j][k]));
                            }
                            bw.newLine();
                        }
                    }

                }

                if (indepFile.exists()) {
                    final List<Predictor> predictors = new ArrayList<>();
                    // Models are reloaded from disk in masked order, so this stage also works when
                    // training was skipped, and output columns follow usedIndizes.
                    for (int index : mask.usedIndizes()) {
                        predictors.add(Predictor.parseModelFile(new File("compound_classes/models/" + index + ".model")));
                    }

                    final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
                    final Sirius sirius = config.getSirius();
                    // A quarter of the processors, at least one: 16 cores give 4 threads, and 2
                    // cores give max(1, 0) = 1.
                    ExecutorService service = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 4));
                    try (BufferedReader br = KernelToNumpyConverter.getReader(indepFile);
                         BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("compound_classes/independent.csv"))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Copies the loop variable into a final local so that the anonymous
                            // task can capture it.
                            final String LINE = line;
                            service.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // With limit 4 a line yields at most four fields, extra
                                        // tabs staying in the last one; fields two and three build
                                        // the InChI.
                                        final String[] tbs = LINE.split("\t", 4);
                                        final InChI inchi = new InChI(tbs[1], tbs[2]);
                                        // The spectrum file is named after the first field, so id
                                        // x1 reads independent/x1.ms.
                                        final File filename = new File("independent", LINE.split("\t", 2)[0] + ".ms");
                                        final Ms2Experiment exp = sirius.parseExperiment(filename).next();
                                        final IdentificationResult r = sirius.compute(exp, exp.getMolecularFormula());
                                        // The molecular formula comes from the experiment itself,
                                        // and the resulting tree, spectrum and precursor m/z feed
                                        // computeMKL to give this spectrum's kernel vector.
                                        final SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, r, exp);
                                        final double[] kernel = prediction.computeMKL(pre.spectrum, pre.tree, pre.precursorMz);
                                        final boolean[] complClass = getCompoundClasses(new File("compound_classes/labels"), name2absoluteIndex, new Compound(tbs[0], inchi, null, null, null), mask);
                                        // Tasks finish in any order, so rows appear in completion
                                        // order, not input order; locking the shared writer keeps
                                        // each row's fields together.
                                        synchronized (bw) {
                                            bw.write(tbs[0]);
                                            bw.write('\t');
                                            bw.write(tbs[1]);
                                            bw.write('\t');
                                            bw.write(tbs[2]);
                                            bw.write('\t');
                                            for (boolean v : complClass) bw.write(v ? '1' : '0');
                                            for (Predictor p : predictors) {
                                                bw.write('\t');
                                                bw.write(String.valueOf(p.estimateProbability(kernel)));
                                            }
                                            bw.newLine();
                                            System.out.println(tbs[0] + " done");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // An exception thrown in a submitted task is held in its
                                        // Future, which is not kept here, so the printed stack
                                        // trace is the visible record.
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }
                        // The wait must end before the try-with-resources block closes the writer,
                        // because running tasks still write to it.
                        service.shutdown();
                        service.awaitTermination(10, TimeUnit.DAYS);
                        prediction.shutdown();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches a whole line holding one ul element with a class name followed by a parenthesised
     * CHEMONTID; group 1 is the name.
     */
    private static Pattern klassPattern = Pattern.compile("\\s*<ul>(.+) \\(CHEMONTID:\\d+\\)</ul>\\s*");

    /**
     * Returns label bits for c, taken from a cached .fpt file named after the compound or else
     * fetched from the web service and cached. With a null mask the full absolute-order vector is
     * returned; otherwise mask.apply reduces it to the selected classes. The cache is keyed by
     * compound name, so two compounds with the same name share one file.
     */
    private boolean[] getCompoundClasses(File labelDir, HashMap<String, Integer> klass2Index, Compound c, Mask mask) throws IOException {
        final File lfile = new File(labelDir, c.getName()+".fpt");
        if (lfile.exists()) {
            final String line = Files.readAllLines(lfile.toPath()).get(0);
            final boolean[] ary = new boolean[line.length()];
            // Each character is one class in absolute order, and any character other than '1'
            // counts as false.
            for (int k=0; k < line.length(); ++k)  ary[k] = line.charAt(k)=='1';
            if (mask!=null) return mask.apply(ary);
            else return ary;
        } else {
            // Starts all false, so classes missing from the response, or absent from the map, stay
            // false.
            final boolean[] ary = new boolean[klass2Index.size()];
            // The entity path is built from the 2D key followed by a fixed suffix.
            final HttpGet get = new HttpGet(URI.create(classyFireUrl + "/entities/" + c.getInchi().key2D() + "-UHFFFAOYSA-N/ancestors"));
            try (CloseableHttpClient client = HttpClients.createDefault();
                 CloseableHttpResponse response = client.execute(get)) {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line=reader.readLine())!=null) {
                    Matcher matcher = klassPattern.matcher(line);
                    if (matcher.matches()) {
                        // Escaped apostrophes and greater-than signs are restored so the names
                        // match those in the ontology.
                        String key = matcher.group(1).replaceAll("&#39;", "'").replaceAll("&gt;", ">");
                        if (klass2Index.containsKey(key)) ary[klass2Index.get(key)] = true;
                    }
                }
            }
            // The full vector is cached before masking, so the file always holds the
            // absolute-order form that the cache branch expects.
            try (BufferedWriter bw = KernelToNumpyConverter.getWriter(lfile)) {
                for (int i=0; i < ary.length; ++i) {
                    bw.write(ary[i] ? '1' : '0');
                }
            }
            if (mask!=null) return mask.apply(ary);
            else return ary;
        }
    }

    @Override
    public String getName() {
        return "train-compound-classes";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
