/*
 * Drives the training pipeline of Main step by step in one temporary project, from init through
 * preparation, trees, fingerprints, kernels, training and packing. Each test relies on the files
 * that lower orders left in the project. Later tests load the packed fingerid.data in this JVM to
 * predict caffeine's fingerprint, round-trip the model through dump and load, and search the
 * structure database with two scorings. The static temporary folder holds the project and the
 * helper files for the whole class. The test at order 1 runs in that folder before init creates
 * proj, so it does not depend on a project.
 */
package de.cydaria.bioinf.fingerid.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The training pipeline on the example spectra (example/gnps-mgf, 32 compounds of the example
 * structure database "pubchem", which .ci/run creates), each command run by Main in its own JVM in
 * the project folder, as a user runs it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PipelineTest {
    /**
     * Number of example spectra; most per-compound file counts are checked against it.
     */
    private static final int COMPOUNDS = 32;
    @TempDir
    static Path dir;

    /**
     * The folder exists only after init at order 2 has run.
     */
    private static Path project() {
        return dir.resolve("proj");
    }

    /**
     * Unlike assertRuns, this returns the output with the exit code as its last line and asserts
     * nothing, so callers can expect a failing exit code.
     */
    static List<String> main(Path folder, String... args) throws IOException, InterruptedException {
        return ExampleProject.main(folder, args);
    }

    private static void assertRuns(String... args) throws Exception {
        ExampleProject.assertRuns(project(), args);
    }

    /**
     * Counts only direct entries of the folder whose path ends with the extension; subfolders are
     * not searched.
     */
    private static long files(String folder, String extension) throws IOException {
        try (Stream<Path> s = Files.list(project().resolve(folder))) {
            return s.filter(p -> p.toString().endsWith(extension)).count();
        }
    }

    @Test
    @Order(1)
    void helpListsEveryCommandAndCoreSetsTheThreads() throws Exception {
        // The --core option comes before the command name.
        final List<String> help = main(dir, "--core", "2", "help");
        assertEquals("0", help.get(help.size() - 1));
        // Each listed command must begin a line of the help, colon included.
        for (String command : new String[]{"prepare-data:", "mutualinfo-tree:", "align-matrix:", "crossvalidation-unknownMF:",
                "independent-unknown-mf:", "compute-incorrect-tree:", "confidence_unknown-mf:", "predict-fp:", "db-distribution:", "spheres2:"})
            assertTrue(help.stream().anyMatch(l -> l.startsWith(command)), command);
        // No help line may start with "train-sirius:" or "null:".
        assertTrue(help.stream().noneMatch(l -> l.startsWith("train-sirius:") || l.startsWith("null:")));
    }

    @Test
    @Order(2)
    void initMakesTheProjectAndRefusesAnExistingOne() throws Exception {
        // Creates proj, expects exit code 0 and copies the example MGF files into it.
        ExampleProject.init(dir);
        for (String f : new String[]{"config.json", "README.md", "scripts/alignf.py", "gnps-mgf", "spectra", "trees", "kernels", "mkl", "models"})
            assertTrue(Files.exists(project().resolve(f)), f);
        final List<String> again = main(dir, "init", "proj");
        // A second init of the same project must exit with 1.
        assertEquals("1", again.get(again.size() - 1));
    }

    @Test
    @Order(3)
    void prepareDataAnnotatesTheSpectraFromTheDatabase() throws Exception {
        // glucose without structure (ion type [M+?]+) is found by its name and mass
        final Path glucoseMgf = project().resolve("gnps-mgf/glucose.mgf");
        // Strips the structure lines from glucose so prepare-data has to find it in the database.
        Files.write(glucoseMgf, Files.readAllLines(glucoseMgf).stream().filter(l -> !l.startsWith("SMILES=") && !l.startsWith("INCHI=")).collect(Collectors.toList()));
        assertRuns("prepare-data");
        assertEquals(COMPOUNDS, files("ms", ".ms"));
        final List<String> caffeine = Files.readAllLines(project().resolve("ms/EXAMPLE0001.ms"));
        assertTrue(caffeine.contains(">formula C8H10N4O2") && caffeine.contains(">ionization [M+H]+") && caffeine.contains(">inchikey RYYVLZVUVIJVGH-UHFFFAOYSA-N"));
        // The stripped glucose spectrum becomes EXAMPLE0026 and still receives an InChIKey.
        assertTrue(Files.readAllLines(project().resolve("ms/EXAMPLE0026.ms")).contains(">inchikey WQZGKKKJIJFFOK-UHFFFAOYSA-N"));
    }

    @Test
    @Order(4)
    void computeTreesWritesATreeOfEveryCompound() throws Exception {
        assertRuns("compute-trees");
        // One tree and one preprocessed spectrum per compound.
        assertEquals(COMPOUNDS, files("trees", ".json"));
        assertEquals(COMPOUNDS, files("spectra", ".ms"));
    }

    @Test
    @Order(5)
    void genFpWritesFingerprintsAndTheMask() throws Exception {
        assertRuns("gen-fp");
        assertEquals(COMPOUNDS, files("fingerprints", ".fpt"));
        final String[] mask = Files.readAllLines(project().resolve("fingerprints/fingerprints.mask")).get(0).split("\\s+");
        // The first token is not a bit, so more than 50 tokens means at least 50 kept bits.
        assertTrue(mask.length > 50, "bits kept: " + (mask.length - 1));
    }

    @Test
    @Order(6)
    void kernelsAndAlignfAndUnimkl() throws Exception {
        assertRuns("compute-kernels");
        // Each of the four kernels must be a matrix over all 32 compounds.
        for (String k : new String[]{"LB", "NB", "PPKr", "UFS"})
            assertEquals(COMPOUNDS, new KernelToNumpyConverter().readFromFile(project().resolve("kernels/" + k + ".kernel").toFile()).length);
        assertRuns("alignf");
        double sum = 0;
        // Column 1 of each line is a kernel weight; every weight must be non-negative and their
        // sum 1 within 1e-6.
        for (String line : Files.readAllLines(project().resolve("mkl/ALIGNF.weights"))) {
            final double w = Double.parseDouble(line.split("\t")[1]);
            assertTrue(w >= 0);
            sum += w;
        }
        assertEquals(1d, sum, 1e-6);
        final Path config = project().resolve("config.json");
        final String json = Files.readString(config);
        // Switching alignf off makes the same command write the UNIMKL files. The original config
        // is written back right after, so later steps run with alignf as before.
        Files.writeString(config, json.replace("\"alignf\": true", "\"alignf\": false"));
        assertRuns("alignf");
        Files.writeString(config, json);
        // One weight line per kernel, four in all.
        assertEquals(4, Files.readAllLines(project().resolve("mkl/UNIMKL.weights")).size());
        assertEquals(COMPOUNDS, new KernelToNumpyConverter().readFromFile(project().resolve("mkl/UNIMKL.kernel").toFile()).length);
    }

    @Test
    @Order(7)
    void learnCAndCrossvalidationAndStatistics() throws Exception {
        // Kept properties, the mask's tokens minus the leading one.
        final int properties = Files.readAllLines(project().resolve("fingerprints/fingerprints.mask")).get(0).split("\\s+").length - 1;
        assertRuns("learn-c");
        // One learned parameter file per property.
        assertEquals(properties, files("parameters/c", ".param"));
        assertRuns("crossvalidation");
        assertEquals(COMPOUNDS, Files.readAllLines(project().resolve("predictions/crossvalidation.csv")).size());
        assertRuns("update-statistics");
        assertEquals(properties, Files.readAllLines(project().resolve("statistics/crossvalidation.csv")).size());
    }

    @Test
    @Order(8)
    void trainAndPackGiveAModel004Loads() throws Exception {
        assertRuns("train", "-p", "0/1");
        // More than 50 property models after training.
        assertTrue(files("models", ".model") > 50);
        // a kept property without a statistics row is packed all the same
        final List<Path> statistics;
        try (Stream<Path> s = Files.list(project().resolve("statistics"))) {
            statistics = s.collect(Collectors.toList());
        }
        final List<List<String>> rows = new ArrayList<>();
        for (Path file : statistics) rows.add(Files.readAllLines(file));
        // The tab is appended so that the prefix test removes only this property. With property
        // "1", rows of property "12" stay.
        final String property = rows.get(0).get(0).split("\t")[0] + "\t";
        // The property's row is removed from every statistics file, not just the first one.
        for (int i = 0; i < statistics.size(); ++i)
            Files.write(statistics.get(i), rows.get(i).stream().filter(r -> !r.startsWith(property)).collect(Collectors.toList()));
        // Packing must still succeed with that row missing.
        assertRuns("pack", "--keep-all");
        // The rows are put back and packed again, so fingerid.data is built from complete
        // statistics for the tests that follow.
        for (int i = 0; i < statistics.size(); ++i) Files.write(statistics.get(i), rows.get(i));
        assertRuns("pack", "--keep-all");
        final Prediction prediction = Prediction.loadFromFile(project().resolve("fingerid.data").toFile());
        assertEquals(COMPOUNDS, prediction.getFingerid().numberOfTrainingData());
        // The packed model holds one fingerprint entry per model file.
        assertEquals(files("models", ".model"), prediction.getFingerid().numberOfFingerprints());
        prediction.shutdown();
    }

    @Test
    @Order(9)
    void propertyTreesAndAlignMatrix() throws Exception {
        for (String command : new String[]{"covariance-tree", "mutualinfo-tree"}) assertRuns(command);
        for (String tree : new String[]{"covariance.tree", "mutualInformation.tree"}) {
            final List<String> edges = Files.readAllLines(project().resolve(tree));
            // A tree over n properties has n − 1 edges, each written as "a->b;".
            assertEquals(files("models", ".model") - 1, edges.size(), tree);
            assertTrue(edges.stream().allMatch(e -> e.matches("\\d+->\\d+;")));
        }
        // the combined kernel with its compounds in reverse order comes back in the project's order
        final List<String> names = new ArrayList<>();
        // Only output lines starting with EXAMPLE are taken; the compound name is their first tab
        // field.
        for (String line : main(project(), "list-compounds")) if (line.startsWith("EXAMPLE")) names.add(line.split("\t")[0]);
        final double[][] kernel = new KernelToNumpyConverter().readFromFile(project().resolve("mkl/ALIGNF.kernel").toFile());
        final double[][] reversed = new double[kernel.length][kernel.length];
        for (int i = 0; i < kernel.length; ++i)
            for (int j = 0; j < kernel.length; ++j) reversed[i][j] = kernel[kernel.length - 1 - i][kernel.length - 1 - j];
        new KernelToNumpyConverter().writeToFile(dir.resolve("reversed.kernel").toFile(), reversed);
        Collections.reverse(names);
        Files.write(dir.resolve("names.txt"), names);
        // Given the reversed kernel and the reversed names, align-matrix must put rows and columns
        // back into the project's order.
        assertRuns("align-matrix", dir.resolve("reversed.kernel").toString(), dir.resolve("names.txt").toString(), dir.resolve("aligned.kernel").toString());
        final double[][] aligned = new KernelToNumpyConverter().readFromFile(dir.resolve("aligned.kernel").toFile());
        // The aligned kernel must equal the original within 1e-12.
        for (int i = 0; i < kernel.length; ++i) for (int j = 0; j < kernel.length; ++j) assertEquals(kernel[i][j], aligned[i][j], 1e-12);
    }

    /**
     * the Platt probabilities of the model for caffeine (EXAMPLE0001): its spectrum and tree
     * preprocessed as the command line does
     */
    private static ProbabilityFingerprint predictCaffeine(Prediction prediction) throws IOException {
        // Only the first experiment in the file is used.
        final Ms2Experiment exp = new GenericParser<>(new JenaMsParser()).parseFromFile(project().resolve("spectra/EXAMPLE0001.ms").toFile()).get(0);
        // The tree read from JSON is turned into its neutral form before preprocessing.
        final FTree tree = new IonTreeUtils().treeToNeutralTree(new GenericParser<>(new FTJsonReader()).parseFromFile(project().resolve("trees/EXAMPLE0001.json").toFile()).get(0));
        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(new Sirius().getMs2Analyzer());
        // Trees are preprocessed before the spectrum, in the same order the command line uses.
        preprocessor.preprocessTrees(tree);
        return prediction.predictProbabilityFingerprint(preprocessor.preprocess(exp, tree), tree, preprocessor.getPrecursorMass(tree));
    }

    @Test
    @Order(10)
    void theModelSavedAndLoadedPredictsTheSameAndATruncatedOneIsRefused() throws Exception {
        final Prediction prediction = Prediction.loadFromFile(project().resolve("fingerid.data").toFile());
        // The reference probabilities are taken before the model is dumped and shut down.
        final double[] platts = predictCaffeine(prediction).toProbabilityArray();
        final Path copy = dir.resolve("copy.data");
        try (OutputStream out = Files.newOutputStream(copy)) {
            // Writes the trained model on its own into a new file, which loadFromFile must then
            // read back.
            prediction.getFingerid().dump(out);
        }
        prediction.shutdown();
        final Prediction loaded = Prediction.loadFromFile(copy.toFile());
        assertArrayEquals(platts, predictCaffeine(loaded).toProbabilityArray(), 1e-12);
        loaded.shutdown();
        final byte[] bytes = Files.readAllBytes(copy);
        // Keeps only the first half of the bytes; loading that file must throw an IOException.
        Files.write(copy, Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(IOException.class, () -> TrainedCSIFingerId.load(copy.toFile()));
    }

    @Test
    @Order(11)
    void thePredictedFingerprintFindsCaffeineWithBothScorings() throws Exception {
        // Writes treeWithCovariance.tree, which the covariance scoring reads below.
        assertRuns("writeCovTree");
        final Prediction prediction = Prediction.loadFromFile(project().resolve("fingerid.data").toFile());
        final ProbabilityFingerprint predicted = predictCaffeine(prediction);
        final TrainedCSIFingerId model = prediction.getFingerid();
        // Uses 1 / number of training compounds as the last argument, 1/32 here.
        final FingerblastScoringMethod covariance = CovarianceScoring.readScoringFromFile(project().resolve("treeWithCovariance.tree"),
                model.getMaskedFingerprintVersion(), 1d / model.numberOfTrainingData());
        prediction.shutdown();
        // The database is opened once and closed by try-with-resources after both searches.
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (FingerblastScoringMethod method : new FingerblastScoringMethod[]{
                    ScoringMethodFactory.getCSIFingerIdScoringMethod(model.getPredictionPerformances()), covariance}) {
                // Candidates are restricted to caffeine's formula C8H10N4O2.
                final List<Scored<FingerprintCandidate>> hits = new Fingerblast(method, db).search(MolecularFormula.parse("C8H10N4O2"), predicted);
                assertEquals("caffeine", hits.get(0).getCandidate().getName(), method.getClass().getSimpleName());
                // Caffeine must be the strict winner: no tie with the second hit.
                assertTrue(hits.get(0).getScore() > hits.get(1).getScore());
            }
        }
    }

    @Test
    @Order(12)
    void crossvalidationTakesAFoldFileWithACompoundNotInTheProject() throws Exception {
        final Path folds = project().resolve("crossvalidation_folds.txt");
        final List<String> before = Files.readAllLines(folds);
        // Each new row joins columns 0 and 2 of the existing fold file with a space.
        final List<String> rows = before.stream().map(l -> l.split("\t")[0] + " " + l.split("\t")[2]).collect(Collectors.toList());
        // A compound that the project does not contain is added to the folds.
        rows.add("NOT_IN_PROJECT 0");
        assertRuns("crossvalidation", Files.write(dir.resolve("folds.txt"), rows).toString());
        // The project's own fold file must be left unchanged by the run.
        assertEquals(before, Files.readAllLines(folds));
    }

    @Test
    @Order(13)
    void trainWithTwoIndicesTrainsBothModels() throws Exception {
        final List<Path> models;
        try (Stream<Path> s = Files.list(project().resolve("models"))) {
            // Takes the first two model files by sorted path; the order is lexicographic, so
            // "10.model" comes before "2.model".
            models = s.filter(p -> p.toString().endsWith(".model")).sorted().limit(2).collect(Collectors.toList());
        }
        for (Path model : models) Files.delete(model);
        // Passes both file names without ".model" as indices, so train has to rebuild both deleted
        // models.
        assertRuns("train", models.get(0).getFileName().toString().replace(".model", ""), models.get(1).getFileName().toString().replace(".model", ""));
        for (Path model : models) assertTrue(Files.exists(model), model.toString());
    }
}
