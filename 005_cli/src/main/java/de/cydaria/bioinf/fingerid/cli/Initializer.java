/*
 * Creates a new project directory for the command-line tool. It refuses an existing path, creates
 * a fixed set of subdirectories, then copies the bundled config, README and two Python scripts
 * from the classpath into it.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Initializer {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("Usage:\njava -jar fingerid.jar init [NAME]");
            System.out.println("Creates a new directory with the project files and workspace");
        } else {
            final String name = args[0];
            final File dir = new File(name);
            // Exiting here keeps an existing project from being overwritten.
            if (dir.exists()) {
                System.err.println("warning: a directory with this name is already existing!");
                System.exit(1);
            }
            dir.mkdirs();
            // Must run before the copies, since two of them are written into the scripts
            // subdirectory.
            createDirectories(dir);
            try {
                write(Initializer.class.getResourceAsStream("/fingerid/config.json"), new File(dir, "config.json"));
                write(Initializer.class.getResourceAsStream("/fingerid/README.md"), new File(dir, "README.md"));
                write(Initializer.class.getResourceAsStream("/fingerid/alignf.py"), new File(dir, "scripts/alignf.py"));
                write(Initializer.class.getResourceAsStream("/fingerid/iokr.py"), new File(dir, "scripts/iokr.py"));
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    private static void createDirectories(File dir) {
        // mkdirs also creates parent directories, so nested entries such as predictions/platt work
        // regardless of their order in the list.
        final String[] dirs = "ms,gnps-mgf,spectra,trees,fingerprints,kernels,svms,predictions,predictions/platt,predictions/binary,scripts,mkl,statistics,models,parameters,parameters/c,independent,confidenceScore".split(",");
        for (String s : dirs)
            new File(dir, s).mkdirs();
    }

    /**
     * Copies text line by line, so line endings become the platform's and the default charset is
     * used for reading and writing; try-with-resources also closes the given stream.
     */
    private static void write(final InputStream stream, final File target) throws IOException {
        try (final InputStream in = stream;
             final BufferedWriter bw = new BufferedWriter(new FileWriter(target));
             final BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line =br.readLine())!= null) {
                bw.write(line);
                bw.newLine();
            }
        }
    }

}
