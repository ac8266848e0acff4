package de.cydaria.bioinf.fingerid.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.tools.temp.DBSearch;
import de.cydaria.bioinf.fingerid.cli.tools.temp.FindNewFingerprints;
import de.cydaria.bioinf.fingerid.utils.StructureLoader;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * The research commands of tools/temp, each run by Main in the trained example project with its
 * input made from the example set as the README says. Folders of a user's machine that a command
 * hard-codes (/vol/..., /home/...) are made for the test and removed afterwards.
 */
class ResearchToolsTest {
    @TempDir
    static Path dir;
    /**
     * Set once by train; tests write extra subfolders into it, so files written by one test stay
     * visible to the others.
     */
    private static Path project;
    /**
     * Each entry is the highest ancestor that external found missing, so deleting the entry
     * removes the whole chain that was created.
     */
    private static final List<Path> MADE = new ArrayList<>();

    @BeforeAll
    static void train() throws Exception {
        // Training happens once for all tests; each later test reads its models, fingerprints,
        // trees and ms files.
        project = ExampleProject.trained(dir);
    }

    @AfterAll
    static void removeMadeFolders() throws IOException {
        // Folders that already existed in full are never recorded, so they are left in place.
        for (Path root : MADE) ExampleProject.deleteTree(root);
    }

    private static List<String> run(Path folder, String... args) throws Exception {
        // Returns the lines the command printed, which most tests search for an expected summary
        // line.
        return ExampleProject.assertRuns(folder, args);
    }

    /**
     * a hard-coded folder of a user's machine, made now; what the test made of it goes at the end
     */
    private static Path external(String folder) throws IOException {
        // The hard-coded folder, given as an absolute path exactly as the command expects it.
        final Path path = Paths.get(folder);
        Path root = null;
        // Walks up from the target while each ancestor is missing, so root ends as the topmost
        // missing one. Example: for /vol/a/b when only / exists, root becomes /vol; when the
        // target already exists, the loop never runs and root stays null.
        for (Path p = path; p != null && !Files.exists(p); p = p.getParent()) root = p;
        if (root != null) MADE.add(root);
        // Must run after the walk, because once the chain exists no ancestor is missing any more.
        return Files.createDirectories(path);
    }

    private static Path copy(Path from, Path to) throws IOException {
        // Files.walk lists a directory before its contents, so each directory is copied before the
        // files that go into it. The first entry is from itself, which relativizes to the empty
        // path and therefore creates to.
        try (Stream<Path> s = Files.walk(from)) {
            // Copying a directory only makes an empty one, and the target must not exist yet.
            // Resolving by string lets from and to lie on different file systems.
            for (Path p : s.collect(Collectors.toList())) Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
        return to;
    }

    private static long lines(Path file) throws IOException {
        // A missing file counts as 0 lines, so a count taken before a first run still adds up.
        return Files.exists(file) ? Files.readAllLines(file).size() : 0;
    }

    private static String ms(String name) throws IOException {
        // Reads the project's ms/<name>.ms in full, including its header lines.
        return Files.readString(project.resolve("ms").resolve(name + ".ms"));
    }

    private static String header(String ms, String name) {
        // Takes the first line of the form ">name value" and returns everything after the ">", the
        // name and the space; that is why the substring starts at name.length() + 2. Example:
        // ">formula C8H10N4O2" gives "C8H10N4O2". It throws when no such line exists.
        return ms.lines().filter(l -> l.startsWith(">" + name + " ")).findFirst().orElseThrow().substring(name.length() + 2);
    }

    private static long count(Path folder, String glob) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            // Matches only the file name against the glob and does not descend into subfolders.
            return s.filter(p -> p.getFileSystem().getPathMatcher("glob:" + glob).matches(p.getFileName())).count();
        }
    }

    /**
     * casmi2014/ms: .ms files of the project with an >instrument line and an >ms1 spectrum
     */
    private static Path casmi2014(String... names) throws IOException {
        // The helper writes its files into the shared project, so the folder can already hold
        // challenges written by an earlier test.
        final Path folder = Files.createDirectories(project.resolve("casmi2014/ms"));
        // The trees/top folder is created here as well, before the command runs.
        Files.createDirectories(project.resolve("casmi2014/trees/top"));
        for (String name : names) {
            final String ms = ms(name);
            // name.substring(7) drops "EXAMPLE", so EXAMPLE0001 becomes challenge-0001.ms. The
            // instrument line goes in front of the ionization line. The single ms1 peak sits at
            // the parent mass with intensity 100.
            Files.writeString(folder.resolve("challenge-" + name.substring(7) + ".ms"),
                    ms.replace(">ionization", ">instrument qtof\n>ionization") + "\n>ms1\n" + header(ms, "parentmass") + " 100\n");
        }
        return folder;
    }

    @Test
    void casmi2014IdentifiesFormulasAndStructuresOfTrainingCompounds() throws Exception {
        casmi2014("EXAMPLE0001", "EXAMPLE0005");
        // Runs in the shared project, so trainData and the trained model are the ones built by
        // train.
        final List<String> out = run(project, "casmi2014");
        assertTrue(out.contains("Identify structure of 2 / 2 compounds (0 tied). 2 / 2 positives, 0 / 0 negatives"), String.join("\n", out));
        // Expects exactly one row each for challenge 0001 and 0005, both at rank 1, with adduct
        // [M+H]+ and marked KNOWN.
        assertEquals(2, out.stream().filter(l -> l.matches("challenge-000[15]\\.ms\t.*\t1 / \\d+\t\\[M\\+H\\]\\+\t\\d+\tKNOWN\t.*")).count());
        assertTrue(Files.exists(project.resolve("casmi2014/trees/challenge-0001.json")));
        // After the run, trainData is expected to have exactly 32 lines.
        assertEquals(32, Files.readAllLines(project.resolve("trainData")).size());
    }

    @Test
    void casmi2014SkipsAChallengeWithoutInstrument() throws Exception {
        // A fresh folder that holds only the config and data file copied next, not the shared
        // project.
        final Path folder = dir.resolve("noinstrument");
        Files.createDirectories(folder.resolve("casmi2014/ms"));
        for (String f : new String[]{"config.json", "fingerid.data"}) Files.copy(project.resolve(f), folder.resolve(f));
        final String ms = ms("EXAMPLE0007");
        // The spectrum is written without the instrument line that casmi2014 inserts, so the
        // challenge has no instrument.
        Files.writeString(folder.resolve("casmi2014/ms/challenge-0007.ms"), ms + "\n>ms1\n" + header(ms, "parentmass") + " 100\n");
        final List<String> out = run(folder, "casmi2014");
        assertTrue(out.contains("UNKNOWN INSTRUMENT FOR challenge-0007.ms"));
        // The skipped challenge is not counted at all, so every total reads 0 / 0.
        assertTrue(out.contains("Identify structure of 0 / 0 compounds (0 tied). 0 / 0 positives, 0 / 0 negatives"));
    }

    @Test
    void casmiRanksTheChallengeCandidates() throws Exception {
        final Path casmi = Files.createDirectories(project.resolve("casmi"));
        // The header leaves six empty columns, so inchi sits at index 8 and inchikey at index 9;
        // each solution row keeps the same layout.
        final List<String> solutions = new ArrayList<>(List.of("nr\tid\t\t\t\t\t\t\tinchi\tinchikey"));
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            // Each entry is the challenge number, the example spectrum that gives its solution,
            // and the mgf file of the project.
            final String[][] challenges = {{"001", "EXAMPLE0001", "caffeine"}, {"002", "EXAMPLE0020", "theobromine"}};
            for (String[] c : challenges) {
                final String ms = ms(c[1]), id = "challenge-" + c[0];
                solutions.add(c[0] + "\t" + id + "\t\t\t\t\t\t\t" + header(ms, "inchi") + "\t" + header(ms, "inchikey"));
                // The project's mgf file is copied under the challenge id, for example
                // challenge-001.mgf.
                Files.copy(project.resolve("gnps-mgf/" + c[2] + ".mgf"), Files.createDirectories(casmi.resolve("mgf")).resolve(id + ".mgf"));
                final List<String> candidates = new ArrayList<>(List.of("c0\tc1\tc2\tc3\tname\tinchi\tinchikey"));
                for (CompoundCandidate cc : db.lookupStructuresByFormula(MolecularFormula.parse(header(ms, "formula"))))
                    candidates.add("\t\t\t\t" + cc.getName() + "\t" + cc.getInchi().in2D + "\t" + cc.getInchiKey2D());
                Files.write(Files.createDirectories(casmi.resolve("candidates")).resolve(id + ".csv"), candidates);
            }
        }
        Files.write(casmi.resolve("solutions_casmi2016_cat2and3.csv"), solutions);
        run(project, "casmi");
        final List<String> rows = Files.readAllLines(casmi.resolve("output_NEU.csv"));
        // One header row plus one row per challenge, so 3 rows for the two challenges.
        assertEquals(3, rows.size());
        // id, real and predicted formula, formula rank, real and top compound, start rank
        assertTrue(rows.get(1).startsWith("challenge-001\tC8H10N4O2\tC8H10N4O2\t1\tRYYVLZVUVIJVGH\tRYYVLZVUVIJVGH\t1\t"), rows.get(1));
    }

    @Test
    void covarianceTreeEvaluationRanksOnTwoProcessors() throws Exception {
        // The command runs in a separate JVM that reports two processors; the extra argument names
        // the covariance tree file in the project.
        final List<String> out = ExampleProject.java(project, "-XX:ActiveProcessorCount=2", Main.class.getName(), "covariance-tree-evaluation", "covariance.tree");
        // The last output line is expected to be "0"; the whole output is shown when it is not.
        assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
        for (String scoring : new String[]{"csiScoring", "plattScoring", "covariance.tree"})
            assertTrue(out.contains("results for " + scoring), scoring);
        // At least one line must start with "Top 9", an empty column and 1.0.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Top 9\t\t1.0")));
    }

    @Test
    void dbSearchFindsEachQueryAndItsMainComparesTheSpectraOfItsFolder() throws Exception {
        // Queries from the spectra folder are searched against the ms folder; both hold the
        // project's compounds.
        run(project, "db-search", "--query", "spectra", "--db", "ms");
        final List<String> hits = Files.readAllLines(project.resolve("databasesearch.csv"));
        // Expects one line per compound, 32 in all.
        assertEquals(32, hits.size());
        // each spectrum finds its own compound with cosine 1
        assertTrue(hits.stream().map(l -> l.split("\t")).allMatch(c -> c[0].endsWith("/" + c[2]) && c[4].equals("1.000000")));
        // The main method of DBSearch reads its spectra from this fixed folder, so three project
        // spectra are placed there first.
        final Path suspic = external("/home/someuser/Documents/temp/suspic");
        for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0002", "EXAMPLE0003"}) Files.writeString(suspic.resolve(name + ".ms"), ms(name));
        final List<String> pairs = ExampleProject.java(project, DBSearch.class.getName());
        // Expects four output lines in total; the first must match the pattern that follows.
        assertEquals(4, pairs.size(), String.join("\n", pairs));
        // That line must give a percentage, then two file names, each followed by a 14-letter key.
        assertTrue(pairs.get(0).matches("\\d+ %\tEXAMPLE000\\d\\.ms\\( [A-Z]{14} \\)  vs\\. EXAMPLE000\\d\\.ms \\( [A-Z]{14} \\)"), pairs.get(0));
    }

    @Test
    void dereplicationRanksTheCandidatesWithAMaccsAndPubchemModel() throws Exception {
        // A private copy of the project, so retraining with other fingerprints leaves the shared
        // project untouched.
        final Path derep = copy(project, dir.resolve("maccs-pubchem"));
        for (String folder : new String[]{"fingerprints", "predictions", "models", "statistics", "parameters"})
            try (Stream<Path> s = Files.walk(derep.resolve(folder))) {
                // Only regular files are deleted; the folders stay in place for the commands to
                // write into.
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) Files.delete(p);
            }
        // The packed data file is deleted too, so the pack step at the end has to make it again.
        Files.delete(derep.resolve("fingerid.data"));
        final Path config = derep.resolve("config.json");
        // The pattern matches from "use": ["OPENBABEL" up to the first closing bracket, because
        // [^]]* stops at ']'. Example: "use": ["OPENBABEL", "X"] becomes "use": ["MACCS",
        // "PUBCHEM"]. When nothing matches, the config stays as it was.
        Files.writeString(config, Files.readString(config).replaceFirst("\"use\": \\[\"OPENBABEL\"[^]]*]", "\"use\": [\"MACCS\", \"PUBCHEM\"]"));
        // The steps run in this order, from fingerprint generation to packing, each one in the
        // same copy.
        for (String[] command : new String[][]{{"gen-fp"}, {"crossvalidation"}, {"update-statistics"}, {"train"}, {"pack", "--keep-all"}}) run(derep, command);
        final List<String> candidates = new ArrayList<>();
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (String formula : new String[]{"C8H10N4O2", "C7H8N4O2", "C5H4N4O2", "C9H8O4"})
                for (CompoundCandidate c : db.lookupStructuresByFormula(MolecularFormula.parse(formula)))
                    candidates.add((candidates.size() + 1) + "\t" + c.getName() + "\t" + c.getInchi().in2D);
        }
        final Path folder = Files.createDirectories(derep.resolve("dereplication/ms"));
        Files.createDirectories(derep.resolve("dereplication/trees"));
        Files.createDirectories(derep.resolve("dereplication/spectra"));
        Files.write(derep.resolve("dereplication/dereplication.csv"), candidates);
        Files.writeString(folder.resolve("EXAMPLE0001.ms"), ms("EXAMPLE0001"));
        final List<String> out = run(derep, "dereplication");
        // If the marker line is missing, indexOf returns -1, and the next line read is the first
        // line of the output.
        final int order = out.indexOf("## CORRECT ORDER WOULD BE ##");
        // The line after the marker must name caffeine with its key and a Tanimoto of 1.0.
        assertTrue(out.get(order + 1).endsWith("(RYYVLZVUVIJVGH): caffeine with tanimoto = 1.0"), out.get(order + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("max cosine = 0 with 1.000 (tanimoto = 1.000)")));
        // Besides printing, the command leaves the fingerprint file, the tree and the spectrum
        // inside the dereplication folder.
        for (String f : new String[]{"dereplication.csv.fpt.gz", "trees/EXAMPLE0001.json", "spectra/EXAMPLE0001.ms"})
            assertTrue(Files.exists(derep.resolve("dereplication").resolve(f)), f);
    }

    @Test
    void distorteSpectraWritesAShiftedCopyOfEachSpectrum() throws Exception {
        // DistorteSpectra reads its input from this fixed folder.
        final Path folder = external("/vol/nonBackup/clusterdata/fingerid_someuser/fingerid-112_noldn/30");
        // 20 more peaks each: the random noise drops about half of the peaks, a spectrum left with none
        // is not written
        final String peaks = IntStream.range(0, 20).mapToObj(k -> (50 + 5 * k) + ".0 100.0\n").collect(Collectors.joining());
        // Trailing whitespace is stripped so the extra peaks directly continue the last peak list.
        for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0002"}) Files.writeString(folder.resolve(name + ".ms"), ms(name).stripTrailing() + "\n" + peaks);
        run(project, "DistorteSpectra");
        // Exactly two files may match: one shifted copy per spectrum, with a shift from 2 to 7 in
        // its name.
        assertEquals(2, count(folder, "EXAMPLE000[12]_shift_[2-7].ms"));
    }

    @Test
    void lossSubstitutionCountsTheMatchedLossesOfSimilarCompounds() throws Exception {
        // theophylline and theobromine (Tanimoto above 0.9) with 12 fragments, losses of the ion
        final Path losses = copy(project, dir.resolve("losses"));
        // The first line is the precursor at 181.07200 with intensity 300, followed by twelve
        // fragments with falling intensities.
        final String[] ions = {"181.07200 300", "164.04545 1000", "163.06144 940", "153.07709 880", "154.06110 820", "151.06144 760",
                "138.06619 700", "139.06144 640", "152.04545 580", "137.08217 520", "124.05054 460", "123.06652 400", "121.03964 340"};
        for (String name : new String[]{"EXAMPLE0002", "EXAMPLE0020"}) {
            final String ms = ms(name);
            // The header lines before >ms2 are kept, and the peak list is replaced by the same
            // ions for both compounds.
            Files.writeString(losses.resolve("ms/" + name + ".ms"), ms.substring(0, ms.indexOf(">ms2")) + ">ms2\n" + String.join("\n", ions) + "\n");
            Files.delete(losses.resolve("spectra/" + name + ".ms"));
            // The old spectrum and tree are deleted, so compute-trees builds both from the new
            // peaks.
            Files.delete(losses.resolve("trees/" + name + ".json"));
        }
        run(losses, "compute-trees");
        // Expects exactly one alignment to be used, between the two compounds.
        assertTrue(run(losses, "loss-substitution").contains("used alignments 1"));
        final List<String> rows = Files.readAllLines(losses.resolve("matchedLossesOfSimilarCompounds.csv"));
        // The file must hold an H2O-to-H2O row with value 1.0 and more than 10 rows in all.
        assertTrue(rows.contains("H2O\tH2O\t1.0") && rows.size() > 10, String.join("\n", rows));
    }

    @Test
    void noraTrainsAFoldAndRanksItsCompoundsAmongTheCandidates() throws Exception {
        final Path nora = Files.createDirectories(project.resolve("nora/kernels"));
        // The four kernel files are copied into nora/kernels under the same names.
        for (String k : new String[]{"LB", "NB", "PPKr", "UFS"}) Files.copy(project.resolve("kernels/" + k + ".kernel"), nora.resolve(k + ".kernel"));
        final List<String> keys = new ArrayList<>(), fpts = new ArrayList<>(), folds = new ArrayList<>(), all = new ArrayList<>(), names = new ArrayList<>();
        for (int i = 1; i <= 32; ++i) {
            final String name = String.format("EXAMPLE%04d", i), ms = ms(name);
            keys.add(header(ms, "inchikey"));
            fpts.add(header(ms, "inchi") + "\t" + Files.readString(project.resolve("fingerprints/" + name + ".fpt")).trim());
            // The fold is (i - 1) % 10 + 1, so i = 1, 11, 21 and 31 all get fold 1, and i = 10
            // gets fold 10.
            folds.add(String.valueOf((i - 1) % 10 + 1));
            all.add(String.valueOf(i));
            names.add(name);
        }
        // resolveSibling places these files in nora itself, next to the kernels folder.
        Files.write(nora.resolveSibling("inchikeys.txt"), keys);
        Files.write(nora.resolveSibling("inchi.fpt.csv"), fpts);
        Files.write(nora.resolveSibling("cv_ind.txt"), folds);
        Files.write(nora.resolveSibling("ind_eval.txt"), all);
        // A single tab-separated line listing the 32 names in training order.
        Files.writeString(nora.resolveSibling("header.txt"), String.join("\t", names) + "\n");
        // The candidate lists are read from this fixed folder, one file per formula.
        final Path candidates = external("/vol/nonBackup/clusterdata/fingerprint_computation/candidates_compl");
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0011", "EXAMPLE0021", "EXAMPLE0031"}) {
                final String formula = header(ms(name), "formula");
                final List<String> lines = new ArrayList<>();
                for (FingerprintCandidate c : db.lookupStructuresAndFingerprintsByFormula(MolecularFormula.parse(formula)))
                    lines.add(c.getInchiKey2D() + "\t" + c.getInchi().in2D + "\t" + c.getFingerprint().toOneZeroString());
                Files.write(candidates.resolve(formula + ".csv"), lines);
            }
        }
        run(project, "nora", "0");
        final List<String> results = Files.readAllLines(project.resolve("nora/0/results.csv"));
        // fold 0: the compounds 1, 11, 21 and 31
        assertEquals(List.of("EXAMPLE0001", "EXAMPLE0011", "EXAMPLE0021", "EXAMPLE0031"), results.subList(1, 5).stream().map(l -> l.split("\t")[0]).collect(Collectors.toList()));
        // The row for EXAMPLE0031 must end with two columns of 1.
        assertTrue(results.get(4).endsWith("\t1\t1"), results.get(4));
        assertTrue(Files.exists(project.resolve("nora/0/predictions.txt")) && Files.exists(project.resolve("nora/0/0.model")));
    }

    @Test
    void evalGrantRanksTheCandidatesOfTheSdfFiles() throws Exception {
        // Each instance folder is named key-name, and the SDF files below reuse that name.
        final Path instance = project.resolve("grant/data/RYYVLZVUVIJVGH-caffeine");
        Files.createDirectories(project.resolve("grant/trees"));
        final String ms = ms("EXAMPLE0001");
        Files.writeString(Files.createDirectories(instance.resolve("MSSpectra")).resolve("caffeine.txt"),
                ms.substring(ms.indexOf(">ms2") + 5).trim().replace(' ', '\t') + "\n");
        final StringBuilder sdf = new StringBuilder();
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (CompoundCandidate c : db.lookupStructuresByFormula(MolecularFormula.parse("C8H10N4O2")))
                sdf.append(c.getName()).append("\n  hand-made\n\n  0  0  0  0  0  0            999 V2000\nM  END\n>  <InChI>\n")
                        .append(c.getInchi().in2D).append("\n\n>  <InChIKey>\n").append(c.getInchiKey2D()).append("\n\n$$$$\n");
        }
        // The same SDF text goes into both database folders and both file variants, so all four
        // rankings see the same candidates.
        for (String db : new String[]{"HMDB", "PubChem"})
            for (String suffix : new String[]{"_prefiltered.sdf", "_prefiltered_RIfiltered.sdf"})
                Files.writeString(Files.createDirectories(instance.resolve(db)).resolve("RYYVLZVUVIJVGH-caffeine" + suffix), sdf);
        run(project, "eval-grant");
        // The summary row for caffeine must have rank 1 in all nine columns.
        assertEquals("RYYVLZVUVIJVGH-caffeine\t1\t1\t1\t1\t1\t1\t1\t1\t1", Files.readAllLines(project.resolve("grant/summary.csv")).get(1));
        assertEquals(4 + 2, Files.readAllLines(project.resolve("grant/pubchem.csv")).size());
        // Expects two trees in grant/trees after the run.
        assertEquals(2, count(project.resolve("grant/trees"), "*.json"));
    }

    @Test
    void pnasRanksTheEvaluationSetAmongTheCandidateFiles() throws Exception {
        final Path set = Files.createDirectories(project.resolve("eval-paper/evaluation_data/gnps_evaluation_set"));
        final Path candidates = Files.createDirectories(project.resolve("eval-paper/data/candidates"));
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0002"}) {
                final String ms = ms(name), formula = header(ms, "formula");
                // The spectra go into the evaluation set unchanged.
                Files.writeString(set.resolve(name + ".ms"), ms);
                final List<String> lines = new ArrayList<>();
                // One candidate file per formula, each row holding the 2D key and the 2D InChI.
                for (CompoundCandidate c : db.lookupStructuresByFormula(MolecularFormula.parse(formula))) lines.add(c.getInchiKey2D() + "\t" + c.getInchi().in2D);
                Files.write(candidates.resolve(formula + ".csv"), lines);
            }
        }
        run(project, "pnas");
        final List<String> ranking = Files.readAllLines(project.resolve("pnas_ranking.csv"));
        // One header row plus one row per spectrum.
        assertEquals(3, ranking.size(), String.join("\n", ranking));
        // For EXAMPLE0001, column 3 of its row must read 4.
        assertTrue(ranking.stream().anyMatch(l -> l.startsWith("EXAMPLE0001.ms\t") && l.split("\t")[3].equals("4")));
        assertEquals(2, Files.readAllLines(project.resolve("pnas_performance.csv")).size());
    }

    @Test
    void fixPubchemWritesFingerprintsOfTheCompleteVersion() throws Exception {
        // A copy, because the command rewrites the project's fingerprint files.
        final Path fixed = copy(project, dir.resolve("fixed"));
        run(fixed, "fix-pubchem");
        final String caffeine = Files.readString(fixed.resolve("fingerprints/EXAMPLE0001.fpt"));
        final CdkFingerprintVersion complete = CdkFingerprintVersion.getComplete();
        // One character per fingerprint of the complete version, so the lengths must agree.
        assertEquals(complete.size(), caffeine.length());
        // caffeine has MACCS bits (the block was converted with the MACCS fingerprinter)
        final int maccs = complete.getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        // The slice starts at the MACCS offset within the complete version and is as long as the
        // MACCS block.
        assertTrue(caffeine.substring(maccs, maccs + CdkFingerprintVersion.USED_FINGERPRINTS.MACCS.length).contains("1"));
        // The command is also expected to write a non-empty fingerprints.mask.
        assertTrue(Files.readString(fixed.resolve("fingerprints/fingerprints.mask")).length() > 0);
    }

    @Test
    void libsvmGenWritesTrainAndTestKernelsAndLabels() throws Exception {
        final List<String> batches = new ArrayList<>();
        // The batch is i % 10, so compounds 3, 13 and 23 fall in batch 3, and 6, 16 and 26 in
        // batch 6.
        for (int i = 1; i <= 32; ++i) batches.add(String.format("EXAMPLE%04d\t%d", i, i % 10));
        Files.write(project.resolve("batches.wccv"), batches);
        Files.createDirectories(project.resolve("libsvm/train"));
        Files.createDirectories(project.resolve("libsvm/test"));
        run(project, "libsvm-gen", "--use-batches");
        // batches 3 and 6 (compounds 3, 6, 13, 16, 23, 26) are the test set
        assertEquals("26 26", Files.readAllLines(project.resolve("libsvm/LB")).get(0));
        assertEquals("6 26", Files.readAllLines(project.resolve("libsvm/UFS.test")).get(0));
        // One file in libsvm/test for each model in the project.
        assertEquals(count(project.resolve("models"), "*.model"), count(project.resolve("libsvm/test"), "*"));
    }

    /**
     * NewConfidence --train on a feature file of 40 rows (labels 1 and -1) with n features; its
     * folder
     */
    private static Path newConfidence(int n) throws Exception {
        // external makes the fingerid-112_dists folder, and getParent gives the folder that
        // receives the feature file.
        final Path documents = external("/home/user/Documents/fingerid-112_dists").getParent();
        final List<String> features = new ArrayList<>();
        for (int i = 0; i < 40; ++i) {
            // Even rows get label 1 and odd rows get -1, so 20 of each.
            final int label = i % 2 == 0 ? 1 : -1;
            final StringBuilder row = new StringBuilder(String.valueOf(label));
            // Features at even k are label * (1 + (i % 5) / 10); for example, row 3 at k = 0 gives
            // -1.3. Features at odd k are ((i + k) % 7) / 7 and do not depend on the label; for
            // example, row 3 at k = 1 gives 4/7.
            for (int k = 0; k < n; ++k) row.append(' ').append(k % 2 == 0 ? label * (1 + (i % 5) / 10d) : ((i + k) % 7) / 7d);
            features.add(row.toString());
        }
        Files.write(documents.resolve("features_compare.txt"), features);
        // The test only requires that "finished" appears among the printed lines.
        assertTrue(run(project, "NewConfidence", "--train").contains("finished"));
        return documents;
    }

    @Test
    void newConfidenceCrossvalidatesTheLinearSvmOnTheFeatureFile() throws Exception {
        // the scores of the held-out rows are appended to those of earlier runs
        final Path dists = Paths.get("/home/user/Documents/fingerid-112_dists");
        // The lines already in the two score files are counted first, so the check holds no matter
        // how many earlier runs appended to them.
        final long before = lines(dists.resolve("score_dist_true_quality_score.txt")) + lines(dists.resolve("score_dist_bogus_quality_score.txt"));
        final Path documents = newConfidence(3);
        // medians, standard deviations, minima and maxima of the 3 features
        final List<String> statistics = Files.readAllLines(documents.resolve("medians_sttdv_features_quality.txt"));
        // Four lines, one per statistic, each with one value per feature.
        assertEquals(4, statistics.size());
        assertTrue(statistics.stream().allMatch(l -> l.trim().split(" ").length == 3));
        assertTrue(Files.exists(documents.resolve("svm_features_compare.txt")));
        // All 40 rows of the feature file end up in one of the two score files.
        assertEquals(before + 40, lines(dists.resolve("score_dist_true_quality_score.txt")) + lines(dists.resolve("score_dist_bogus_quality_score.txt")));
    }

    @Test
    void gibbsScoresAndLogregWriteTheirTables() throws Exception {
        run(project, "gibbs-scores");
        // Only the header of the scores file is checked.
        assertEquals("similarFragments\tsimilarRootLosses\tsimilarBoth\tallCorrectFragments\tallCorrectRootLosses\tallCorrectBoth",
                Files.readAllLines(project.resolve("gibbs_scores_correctOnly_100000_0.9.csv")).get(0));
        run(project, "logreg");
        // Expects 40 lines in X; W and Y only have to exist.
        assertEquals(40, Files.readAllLines(project.resolve("X")).size());
        assertTrue(Files.exists(project.resolve("W")) && Files.exists(project.resolve("Y")));
    }

    @Test
    void spectralQualityLabelsTheFeaturesByTheTopHit() throws Exception {
        // SpectralQuality reads its spectra from this fixed folder.
        final Path folder = external("/vol/clusterdata/fingerid_analyst/fingerid-112_noldn/30");
        for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0003"})
            Files.writeString(folder.resolve(name + ".ms"), ms(name).replace(">inchikey", ">InChIKey"));
        run(project, "SpectralQuality");
        // The features file lies next to the spectrum folder, in its parent, and is read as UTF-8.
        final List<String> lines = Files.readAllLines(folder.resolveSibling("features_quality.txt"), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // label, then 13 features
        assertTrue(lines.stream().allMatch(l -> l.startsWith("1 ") && l.split(" ").length == 14), String.join("\n", lines));
    }

    @Test
    void tempWritesTheFormulaFeatures() throws Exception {
        run(project, "temp");
        final List<String> features = Files.readAllLines(project.resolve("features"));
        // These four feature names must appear among the lines of the features file.
        assertTrue(features.containsAll(List.of("# fragments", "# root losses", "# node subformulas", "# unfragmented subformulas")));
        // MATRIX must have four lines fewer than the features file.
        assertEquals(features.size() - 4, Files.readAllLines(project.resolve("MATRIX")).size());
    }

    @Test
    void findNewFpsFindsPatternsOfTheTrainingCompoundsAndItsMainMakesThemGeneric() throws Exception {
        // Each row is SMILES, a tab, then a name; the name of N is the two characters backslash
        // and N.
        Files.write(project.resolve("biosmiles.csv"), List.of("C\tmethane", "O\twater", "CC\tethane", "N\t\\N"));
        run(project, "findNewFps");
        // patterns matching at least 25 of the 32 training compounds: pattern, count, name, level
        final List<String> found = Files.readAllLines(project.resolve("found_smiles2.csv"));
        // Only the methane and water patterns are kept, each marked _genBonds at level 1; ethane
        // and N do not appear.
        assertEquals(List.of("C\t27\tmethane_genBonds\t1", "O\t28\twater_genBonds\t1"), found);
        // --f trains a model of the patterns matching at least 50 compounds: none of 32
        run(project, "findNewFps", "--f");
        assertEquals(1, Files.readAllLines(project.resolve("smiles_with_performance2.csv")).size());
        // -d tries the patterns of both performance files with recall above 0.5, in the ring form
        // (here the same) and as given; none matches the 75 compounds it needs
        Files.write(project.resolve("smiles_with_performance.csv"), List.of("smiles\tcount\tname\tlevel\tmcc\tf1\trecall",
                "C~N\t30\tamine\t1\t0.5\t0.7\t0.9", "C~O\t30\talcohol\t1\t0.1\t0.2\t0.3"));
        final List<String> decide = run(project, "findNewFps", "-d");
        // C~N is tried twice, once per form.
        assertEquals(List.of("try C~N with recall = 0.9", "try C~N with recall = 0.9"), decide.stream().filter(l -> l.startsWith("try ")).collect(Collectors.toList()));
        // DECISION.csv must hold a single line.
        assertEquals(1, Files.readAllLines(project.resolve("DECISION.csv")).size());
        // The main method of FindNewFingerprints runs on its own, without arguments, and must
        // print the generic ring pattern below.
        final List<String> main = ExampleProject.java(project, FindNewFingerprints.class.getName());
        assertTrue(main.contains("[!#1]~C1=CCCC(~[!#1])(~[!#1])C1C=CC(~[!#1])~[!#1]"), String.join("\n", main));
    }

    @Test
    void zodiacComputeTreesWritesTreesOfEachSpectrumOnTwoProcessors() throws Exception {
        final Path spectra = project.resolve("zodiac.mgf");
        for (String name : new String[]{"caffeine", "adenine", "valine"})
            Files.writeString(spectra, Files.readString(project.resolve("gnps-mgf/" + name + ".mgf")), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The arguments name the spectra, the tree folder and the second output folder; --db
        // restricts the candidates to database formulas.
        final List<String> out = ExampleProject.java(project, "-XX:ActiveProcessorCount=2", Main.class.getName(), "zodiac-compute-trees", "zodiac.mgf", "zt", "zb", "--db");
        assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
        final List<String> rows = Files.readAllLines(project.resolve("mf-output_zt.csv"));
        // with --db the candidates are the database's formulas: one each
        assertEquals(List.of("Adenine M+H\tC5H5N5", "Caffeine M+H\tC8H10N4O2", "Valine M+H\tC5H11NO2"),
                rows.subList(1, rows.size()).stream().map(r -> r.substring(0, r.indexOf('\t', r.indexOf('\t') + 1))).sorted().collect(Collectors.toList()));
        // One tree per spectrum in each of the two output folders.
        assertEquals(3, count(project.resolve("zt"), "*.json"));
        assertEquals(3, count(project.resolve("zb"), "*.json"));
    }

    @Test
    void spheres2TrainsModelsOfCircularFingerprintsAndEvaluatesThemOnANovelCompound() throws Exception {
        // The models folder is created before training, so spheres2 writes its models into an
        // existing folder.
        Files.createDirectories(project.resolve("spheremodels"));
        run(project, "spheres2", "--train");
        final long hashes = Files.readAllLines(project.resolve("SPHERES.csv")).size();
        // More than 10 rows in SPHERES.csv and at least one model are required.
        assertTrue(hashes > 10 && count(project.resolve("spheremodels"), "*.model") > 0);
        // paraxanthine, not a training compound, with the spectrum of its isomer theobromine
        String paraxanthine = ms("EXAMPLE0020").replaceFirst(">compound .*", ">compound Paraxanthine M+H").replaceFirst(">smiles .*\n", "");
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            // The database candidate is looked up by its name; orElseThrow fails the test if it is
            // absent.
            final CompoundCandidate c = db.lookupStructuresByFormula(MolecularFormula.parse("C7H8N4O2")).stream().filter(x -> x.getName().equals("paraxanthine")).findFirst().orElseThrow();
            paraxanthine = paraxanthine.replaceFirst(">inchi .*", ">inchi " + c.getInchi().in2D).replaceFirst(">inchikey .*", ">inchikey " + c.getInchiKey2D());
        }
        final Path independent = Files.createDirectories(dir.resolve("spheres"));
        // The evaluation runs in a copy, which gets the extra spectrum.
        copy(project, independent.resolve("proj"));
        Files.writeString(independent.resolve("proj/independent/paraxanthine.ms"), paraxanthine);
        final List<String> out = run(independent.resolve("proj"), "spheres2", "--independent");
        // Three candidates share the formula C7H8N4O2, so each reported rank is a single digit.
        assertTrue(out.stream().anyMatch(l -> l.matches("paraxanthine.ms with 3 candidates found on rank BEFORE = \\d, ECFP = \\d, COMBINED = \\d")), String.join("\n", out));
        // One row per model plus one more row.
        assertEquals(count(project.resolve("spheremodels"), "*.model") + 1, Files.readAllLines(independent.resolve("proj/circular_fingerprints_indep.csv")).size());
    }

    @Test
    void divMeasuresThePatternsAmongTheStructuresOfTheTrainingFormulas() throws Exception {
        // a structure database of eleven C8H10N4O2 isomers (Diversity skips formulas of ten or less)
        final List<String> smiles = List.of("CN1C=NC2=C1C(=O)N(C)C(=O)N2C", "CCN1C(=O)C2=C(N=CN2)N(C)C1=O", "CCCN1C2=C(NC=N2)C(=O)NC1=O",
                "CC1=NC2=C(N1)C(=O)N(C)C(=O)N2C", "CN1C(=O)N(C)c2n(C)cnc2C1=O", "CN1C(=O)Nc2nc(C)n(C)c2C1=O", "Cn1c(C)nc2c1C(=O)NC(=O)N2C",
                "CCn1cnc2c1C(=O)N(C)C(=O)N2", "CCn1cnc2c1C(=O)NC(=O)N2C", "CCCn1cnc2c1C(=O)NC(=O)N2", "CCc1nc2c([nH]1)C(=O)N(C)C(=O)N2");
        // Connects to the postgres maintenance database, because a database cannot be dropped or
        // created while connected to it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement s = c.createStatement()) {
            // Dropping any leftover from an aborted run first lets CREATE succeed.
            s.execute("DROP DATABASE IF EXISTS pubchem_div");
            s.execute("CREATE DATABASE pubchem_div");
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/pubchem_div", "postgres", "");
             InputStream schema = ChemicalDatabase.class.getResourceAsStream("schema.sql")) {
            // The schema script ships as a resource next to ChemicalDatabase and runs in a single
            // execute call.
            c.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            // The formula and flags are fixed in the SQL, because all eleven rows are isomers of
            // the same formula.
            final PreparedStatement insert = c.prepareStatement("INSERT INTO structures (inchi_key_1, inchi, formula, name, smiles, flags) VALUES (?, ?, 'C8H10N4O2', ?, ?, 0)");
            for (String smi : smiles) {
                final InChIGenerator inchi = InChIGeneratorFactory.getInstance().getInChIGenerator(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smi));
                // The first 14 characters of an InChIKey are its connectivity block, which is what
                // the inchi_key_1 column stores.
                insert.setString(1, inchi.getInchiKey().substring(0, 14));
                insert.setString(2, inchi.getInchi());
                insert.setString(3, "isomer " + smi);
                insert.setString(4, smi);
                insert.executeUpdate();
            }
        }
        try {
            // The -D property points the command at pubchem_div; the two patterns are caffeine and
            // a single oxygen.
            final List<String> out = ExampleProject.java(project, "-Dde.cydaria.bioinf.fingerid.chemical_db.host=127.0.0.1:5432/pubchem_div", Main.class.getName(), "div", "Cn1cnc2c1c(=O)n(C)c(=O)n2C", "O");
            assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
            // caffeine is one of eleven; all of them have an oxygen
            assertTrue(out.contains("Diversity of Cn1cnc2c1c(=O)n(C)c(=O)n2C is: median = 9.09, average = 9.09."));
            // Caffeine is 1 of 11 isomers, and 100 / 11 = 9.09. Oxygen occurs in 11 of 11, which
            // gives 100.00.
            assertTrue(out.contains("Diversity of O is: median = 100.00, average = 100.00."));
        } finally {
            // Runs even when an assertion above fails, so the database never stays behind.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement s = c.createStatement()) {
                s.execute("DROP DATABASE pubchem_div");
            }
        }
    }

    @Test
    void divReportsAPatternWithoutFormulasOfMoreThanTenStructures() throws Exception {
        // the example database has at most four structures per formula
        assertTrue(run(project, "div", "O").contains("Diversity of O is: no data."));
    }

    @Test
    void dbDistributionScoresTheStructuresOfTheFormulasOfRandomMassesAgainstTheirFirst() throws Exception {
        // a structure database of 100 formulas of 450-598 Da with 50 isomers each: saturated chains
        // of C, N, O, S and halogenated C links in every order, loaded by four StructureLoaders
        final String[] links = {"C", "N", "O", "S", "C(Cl)", "C(Br)", "C(I)"};
        final int[] valences = {4, 3, 2, 2, 4, 4, 4};
        // A fixed seed, so every run builds the same formulas and isomers.
        final Random random = new Random(1);
        final SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        final SmilesGenerator unique = new SmilesGenerator(SmiFlavor.Unique);
        // Four line lists, one input file per loader.
        final List<List<String>> files = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final Set<String> formulas = new HashSet<>();
        while (formulas.size() < 100) {
            final List<Integer> chain = new ArrayList<>();
            final int[] counts = new int[links.length];
            // Two hydrogens close the chain ends, and each link adds its valence minus the two
            // bonds to its neighbours, minus one more for a halogen. Example: C, O, C(Cl) gives 2
            // + 2 + 0 + 1 = 5, which matches COC(Cl) as CH3-O-CH2Cl.
            int hydrogens = 2;
            // nextInt(5) gives 0 to 4, so each chain has 8 to 12 links.
            for (int i = 8 + random.nextInt(5); i > 0; --i) {
                final int link = random.nextInt(links.length);
                chain.add(link);
                ++counts[link];
                hydrogens += valences[link] - 2 - (link >= 4 ? 1 : 0);
            }
            // Carbons come from plain C links and from the three halogenated C links.
            final StringBuilder elements = new StringBuilder("C" + (counts[0] + counts[4] + counts[5] + counts[6]) + "H" + hydrogens);
            for (int e = 1; e < links.length; ++e)
                if (counts[e] > 0) elements.append(new String[]{"", "N", "O", "S", "Cl", "Br", "I"}[e]).append(counts[e]);
            // Hill formatting gives one spelling per formula, so the duplicate check below
            // compares like with like.
            final String formula = MolecularFormula.parse(elements.toString()).formatByHill();
            final double mass = MolecularFormula.parse(formula).getMass();
            if (mass < 450 || mass > 598 || formulas.contains(formula)) continue;
            final Set<String> isomers = new LinkedHashSet<>();
            // At most 2000 shuffles to collect 50 distinct isomers. Unique SMILES gives one string
            // per structure, so a chain and its reverse count once.
            for (int k = 0; k < 2000 && isomers.size() < 50; ++k) {
                Collections.shuffle(chain, random);
                isomers.add(unique.create(parser.parseSmiles(chain.stream().map(l -> links[l]).collect(Collectors.joining()))));
            }
            if (isomers.size() < 50) continue;
            // formulas.size() % 4 is taken before the add, so formulas are dealt round-robin to
            // the four files: 25 formulas of 50 isomers, or 1250 lines, per file.
            for (String smi : isomers) files.get(formulas.size() % 4).add(formula + " isomer\t" + smi + "\tPUBCHEM");
            formulas.add(formula);
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS pubchem_dist");
            s.execute("CREATE DATABASE pubchem_dist");
        }
        // Four loaders run at the same time, each one in its own JVM.
        final ExecutorService loaders = Executors.newFixedThreadPool(4);
        try {
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/pubchem_dist", "postgres", "");
                 InputStream schema = ChemicalDatabase.class.getResourceAsStream("schema.sql")) {
                // The schema has to exist before any loader starts.
                c.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            }
            final List<Callable<List<String>>> loads = new ArrayList<>();
            for (List<String> lines : files) {
                final Path file = Files.write(Files.createTempFile(dir, "isomers", ".tsv"), lines);
                loads.add(() -> ExampleProject.java(dir, "-Dde.cydaria.bioinf.fingerid.chemical_db.host=127.0.0.1:5432/pubchem_dist", StructureLoader.class.getName(), file.toString()));
            }
            // invokeAll waits for all four loads, and get rethrows any failure of a load.
            for (Future<List<String>> loaded : loaders.invokeAll(loads))
                assertTrue(loaded.get().containsAll(List.of("loaded 1250 structures of 25 formulas", "0")), String.join("\n", loaded.get()));
            // a copy of the project whose config.json names that database
            final Path dist = copy(project, dir.resolve("dist"));
            final Path config = dist.resolve("config.json");
            // The JDBC URL is replaced by a host entry that names pubchem_dist; the config stays
            // as it was when that exact text is absent.
            Files.writeString(config, Files.readString(config).replace("\"jdbc\": \"jdbc:postgresql://127.0.0.1:5432/pubchem\"", "\"host\": \"127.0.0.1:5432/pubchem_dist\""));
            run(dist, "db-distribution");
            // 1001 rows: the first candidate's key, bit count and bits, then one value per candidate,
            // the first one its own; both files have a column per candidate
            final List<String> tanimotos = Files.readAllLines(dist.resolve("db_tanimoto.csv")), scores = Files.readAllLines(dist.resolve("db_score.csv"));
            assertEquals(1001, tanimotos.size());
            assertEquals(1001, scores.size());
            for (int i = 0; i < tanimotos.size(); ++i) {
                final String[] t = tanimotos.get(i).split("\t"), s = scores.get(i).split("\t");
                // Three leading columns plus one per candidate: 3 + 50 = 53.
                assertEquals(53, t.length);
                assertEquals(53, s.length);
                // Column 3 is the first candidate compared with itself, so its Tanimoto is 1.0.
                assertEquals("1.0", t[3]);
                // The first three columns must agree between the two files.
                assertEquals(String.join("\t", Arrays.copyOf(t, 3)), String.join("\t", Arrays.copyOf(s, 3)));
            }
        } finally {
            loaders.shutdown();
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement s = c.createStatement()) {
                s.execute("DROP DATABASE pubchem_dist");
            }
        }
    }

    @Test
    void testHeuristicComparesTheHeuristicAndTheExactTreeOfEachMsFileOnOneProcessor() throws Exception {
        final Path folder = Files.createDirectories(dir.resolve("heuristic"));
        for (String name : new String[]{"EXAMPLE0001", "EXAMPLE0002"}) Files.writeString(folder.resolve(name + ".ms"), ms(name));
        // A file that is not a spectrum, to check that the command passes over it.
        Files.writeString(folder.resolve("notes.txt"), "not a spectrum\n");
        // The command runs in a JVM that reports a single processor.
        final List<String> out = ExampleProject.java(project, "-XX:ActiveProcessorCount=1", Main.class.getName(), "test-heuristic", folder.toString());
        assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
        final List<String> rows = Files.readAllLines(project.resolve("heuristic.csv"));
        // a header and a row of 20 columns per .ms file; none for notes.txt
        assertEquals(3, rows.size(), String.join("\n", rows));
        // Each data row must start with an example name and have 20 columns.
        assertTrue(rows.subList(1, 3).stream().allMatch(r -> r.startsWith("EXAMPLE000") && r.split("\t").length == 20));
    }

    @Test
    void decoyTestWritesTheConfidenceFeaturesOfItsQueries() throws Exception {
        // decoy-test reads its inputs from these fixed folders and writes its outputs into the
        // first.
        final Path noldn = external("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn");
        final Path json = external("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/json");
        final Path trees = external("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/mixed_training_trees");
        final Path svms = external("/vol/nonBackup/clusterdata/fingerid_jdoe/fingerid-112_noldn");
        // the queries: cross-validated predictions of three compounds, with their trees
        final List<String> queries = Files.readAllLines(project.resolve("predictions/crossvalidation.csv")).subList(0, 3);
        Files.write(noldn.resolve("fe30_prediction.csv"), queries);
        Files.copy(project.resolve("treeWithCovariance.tree"), noldn.resolve("treeWithCovariance.tree"));
        // their precomputed scores (CSI and covariance) against every structure of the database
        final Prediction prediction = Prediction.loadFromFile(project.resolve("fingerid.data").toFile());
        final MaskedFingerprintVersion version = prediction.getFingerid().getMaskedFingerprintVersion();
        final FingerblastScoring[] scorings = {ScoringMethodFactory.getCSIFingerIdScoringMethod(prediction.getFingerid().getPredictionPerformances()).getScoring(),
                CovarianceScoring.readScoringFromFile(project.resolve("treeWithCovariance.tree"), version, 1d / prediction.getFingerid().numberOfTrainingData()).getScoring()};
        // The Prediction is needed only to build the scorings, so it is shut down right away.
        prediction.shutdown();
        final List<FingerprintCandidate> structures;
        try (ChemicalDatabase db = new ChemicalDatabase();
             Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/pubchem", "postgres", "");
             ResultSet keys = c.createStatement().executeQuery("SELECT inchi_key_1 FROM structures")) {
            final List<String> all = new ArrayList<>();
            while (keys.next()) all.add(keys.getString(1));
            // Fingerprints for every key in the structures table.
            structures = db.lookupFingerprintsByInchis(all);
        }
        for (String query : queries) {
            final String[] cols = query.split("\t");
            // Columns 4 onward hold the probabilities, so the array has cols.length - 4 entries.
            final double[] platts = new double[cols.length - 4];
            for (int k = 4; k < cols.length; ++k) platts[k - 4] = Double.parseDouble(cols[k]);
            final ProbabilityFingerprint fp = new ProbabilityFingerprint(version, platts);
            final String key = cols[1].substring(0, 14);
            Files.copy(project.resolve("trees/" + cols[0] + ".json"), trees.resolve(cols[0] + ".json"));
            for (int s = 0; s < 2; ++s) {
                // The scoring is prepared for each query before its candidates are scored.
                scorings[s].prepare(fp);
                final List<String> entries = new ArrayList<>();
                for (FingerprintCandidate fc : structures)
                    entries.add(scorings[s].score(fp, version.mask(fc.getFingerprint())) + "[" + fc.getInchiKey2D() + ";" + fc.getFingerprint().toCommaSeparatedString() + "]");
                // Entries are sorted ascending by the number before '['.
                entries.sort(Comparator.comparingDouble(e -> Double.parseDouble(e.substring(0, e.indexOf('[')))));
                // Index 0 writes marvin_score files and index 1 writes cov_score files, both
                // gzipped per query.
                try (BufferedWriter w = FileUtils.getWriter(json.resolve((s == 0 ? "marvin_score" : "cov_score") + cols[0] + ".json.gz").toFile())) {
                    // One JSON object whose single key is "name|part|key" and whose value is the
                    // sorted array of entries.
                    w.write("{\"" + cols[0] + "|" + cols[2].split("/")[1] + "|" + key + "\":[\"" + String.join("\",\"", entries) + "\"]}");
                }
            }
        }
        // the SVMs and feature statistics: NewConfidence's, trained on 22 features as decoy-test makes
        final Path documents = newConfidence(22);
        for (String svm : new String[]{"all", "bio_distance", "bio_nodistance"})
            Files.copy(documents.resolve("svm_features_compare.txt"), svms.resolve("svm_fe30_" + svm + ".txt"));
        for (String suffix : new String[]{"", "_bio_distance", "_bio_nodistance"})
            Files.copy(documents.resolve("medians_sttdv_features_quality.txt"), noldn.resolve("medians_sttdv_fe30" + suffix + ".txt"));
        final List<String> out = run(project, "decoy-test");
        // one labelled row of 22 features per query, its score in the file of true or of bogus hits
        final List<String> features = Files.readAllLines(noldn.resolve("features.txt"));
        assertEquals(3, features.size(), String.join("\n", out));
        assertTrue(features.stream().allMatch(l -> l.matches("-?1( \\S+){22}")), String.join("\n", features));
        assertEquals(3, Files.readAllLines(noldn.resolve("score_dist_true.txt")).size() + Files.readAllLines(noldn.resolve("score_dist_bogus.txt")).size());
        // without --bio, each the best CSI score of its query, not a score that was never set
        for (String file : new String[]{"score_dist_true.txt", "score_dist_bogus.txt"})
            for (String score : Files.readAllLines(noldn.resolve(file))) assertTrue(Double.parseDouble(score) > -Double.MAX_VALUE, file + ": " + score);
    }
}
