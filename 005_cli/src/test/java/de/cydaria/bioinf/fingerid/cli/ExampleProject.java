package de.cydaria.bioinf.fingerid.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the command line as a user does: Main in its own JVM in a folder. And a project trained on
 * the example spectra (example/gnps-mgf) with the example structure database "pubchem".
 */
final class ExampleProject {

    private ExampleProject() {
    }

    /**
     * the output of a JVM with the tests' classpath, run in the folder with the options, main class
     * and arguments, and its exit code as last line
     */
    static List<String> java(Path folder, String... command) throws IOException, InterruptedException {
        final List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(command));
        final Path log = Files.createTempFile("main", ".log");
        try {
            final Process process = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            assertTrue(process.waitFor(10, TimeUnit.MINUTES), "timeout of " + String.join(" ", command));
            final List<String> lines = new ArrayList<>(Files.readAllLines(log, StandardCharsets.UTF_8));
            lines.add(String.valueOf(process.exitValue()));
            return lines;
        } finally {
            Files.delete(log);
        }
    }

    /**
     * the output of Main with the arguments, run in the folder, and its exit code as last line
     */
    static List<String> main(Path folder, String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of(Main.class.getName()));
        command.addAll(List.of(args));
        return java(folder, command.toArray(new String[0]));
    }

    /**
     * removes the folder and all in it, if it exists
     */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /**
     * runs Main and expects exit code 0; the output
     */
    static List<String> assertRuns(Path folder, String... args) throws IOException, InterruptedException {
        final List<String> out = main(folder, args);
        assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
        return out;
    }

    /**
     * a new project "proj" in dir with the example spectra in gnps-mgf/
     */
    static Path init(Path dir) throws IOException, InterruptedException {
        assertRuns(dir, "init", "proj");
        final Path project = dir.resolve("proj");
        try (Stream<Path> s = Files.list(Paths.get("example", "gnps-mgf"))) {
            for (Path mgf : (Iterable<Path>) s::iterator) Files.copy(mgf, project.resolve("gnps-mgf").resolve(mgf.getFileName()));
        }
        return project;
    }

    /**
     * a project in dir trained through the whole pipeline: fingerid.data, covariance.tree and
     * treeWithCovariance.tree
     */
    static Path trained(Path dir) throws IOException, InterruptedException {
        final Path project = init(dir);
        for (String[] command : new String[][]{{"prepare-data"}, {"compute-trees"}, {"gen-fp"}, {"compute-kernels"}, {"alignf"},
                {"crossvalidation"}, {"update-statistics"}, {"train"}, {"pack", "--keep-all"}, {"covariance-tree"}, {"writeCovTree"}})
            assertRuns(project, command);
        return project;
    }
}
