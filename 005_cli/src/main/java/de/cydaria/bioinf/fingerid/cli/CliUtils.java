/*
 * Static helpers for the command-line tools. They read and write tab-separated id tables, handle
 * file names and extensions, test staleness by timestamp, and list input files. They also turn
 * InChI strings from .ms files into InChI objects, structures or InChIKeys through CDK and the JNI
 * InChI wrapper. Failures in the chemistry helpers surface as unchecked RuntimeExceptions.
 */
package de.cydaria.bioinf.fingerid.cli;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jniinchi.INCHI_KEY;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.JniInchiException;
import net.sf.jniinchi.JniInchiOutputKey;
import net.sf.jniinchi.JniInchiWrapper;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtomContainer;

public class CliUtils {

    /**
     * Writes one UTF-8 line per id: the id, then each value of the matching matrix row after a
     * tab. ids and matrix rows are parallel, so matrix needs at least ids.length rows.
     */
    public static void writeTable(int[] ids, double[][] matrix, File file) throws IOException {
        try (
            BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Charset.forName("UTF-8"));
        ){

            for (int i=0; i < ids.length; ++i) {
                bw.write(String.valueOf(ids[i]));
                for (double w : matrix[i]) {
                    bw.write('\t');
                    bw.write(String.valueOf(w));
                }
                bw.write('\n');
            }

        }
    }

    /**
     * Rows being written win over rows already in the file with the same id, and the TreeMap sorts
     * the output by id. Example: the file holds ids 1 and 3 and the new ids are 3 and 5; the
     * result is 1 (old), 3 (new), 5 (new).
     */
    public static void mergeTable(int[] ids, double[][] matrix, File file) throws IOException {
        if (!file.exists()) {
            writeTable(ids, matrix, file);
            return;
        }
        TreeMap<Integer, double[]> map = new TreeMap<>();
        for (int i=0; i < ids.length; ++i) {
            map.put(ids[i], matrix[i]);
        }
        // The file is read completely and closed before being rewritten below, since both steps
        // use the same path.
        try (
                BufferedReader br = Files.newBufferedReader(file.toPath(), Charset.forName("UTF-8"));
        ) {
            String line;
            while ((line=br.readLine())!= null) {
                final String[] tabs = line.split("\t");
                final int id = Integer.parseInt(tabs[0]);
                if (!map.containsKey(id)) {
                    final double[] row = new double[tabs.length - 1];
                    for (int k=1; k < tabs.length; ++k)
                        row[k-1] = Double.parseDouble(tabs[k]);
                    map.put(id, row);
                }
            }
        }
        try (
            BufferedWriter bw = Files.newBufferedWriter(file.toPath(), Charset.forName("UTF-8"));
        ){

            for (Map.Entry<Integer, double[]> entry : map.entrySet()) {
                bw.write(entry.getKey().toString());
                for (double w : entry.getValue()) {
                    bw.write('\t');
                    bw.write(String.valueOf(w));
                }
                bw.write('\n');
            }

        }
    }

    /**
     * Strips only the last extension: "a.tar.gz" gives "a.tar", and a name whose only dot comes
     * first, such as ".x", becomes empty.
     */
    public static String removeExtName(File f) {
        final String s = f.getName();
        final int k = s.lastIndexOf('.');
        if (k >= 0)
            return s.substring(0,k);
        else return s;
    }

    /**
     * Removes slashes, colons, double quotes and single quotes; for example "a/b:c" becomes "abc".
     */
    public static String toFileName(String name) {
        return name.replaceAll("[/\\:\"']", "");
    }

    /**
     * Stale when the target is absent or the source was modified after it.
     */
    public static boolean needRefresh(File source, File target) {
        return !target.exists() || source.lastModified() > target.lastModified();
    }

    /**
     * Case-insensitive suffix match that also rejects cache.json, so a ".json" filter does not
     * pick up the cache record.
     */
    public static FilenameFilter filterByExtensionIgnoreCache(final String extname) {
        final String n = extname.toLowerCase();
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(n) && !name.equalsIgnoreCase("cache.json");
            }
        };
    }

    /**
     * Replaces the last extension including its dot, so with ext ".ms", "x.txt" gives "x.ms" and
     * "x" gives "x.ms".
     */
    public static String ensureExtName(String name, String ext) {
        if (name.endsWith(ext)) return name;
        else {
            final int i = name.lastIndexOf('.');
            if (i >= 0)
                return name.substring(0, i) + ext;
            else
                return name + ext;
        }
    }
    /**
     * The inchi alternative needs whitespace right after the word, so a ">inchikey" line falls
     * through to the second group.
     */
    private static Pattern inchipattern = Pattern.compile("^(?:>inchi\\s+(.+)|>inchikey\\s+(.+))$", Pattern.CASE_INSENSITIVE);

    /**
     * Scans header lines that start with '>' and returns as soon as both values have been seen;
     * until then, a later line of the same kind overwrites an earlier one. If only an InChI is
     * found, the key is computed by parsing the InChI into a structure; with no InChI the result
     * is null. Any failure prints the file name and is rethrown unchecked.
     */
    public static InChI extractInChIFromMsFile(File msFile) throws IOException {
        try (BufferedReader r = Files.newBufferedReader(msFile.toPath(), Charset.forName("UTF-8"));
        ) {
            String line;
            String inchi = null, inchikey = null;
            while ((line=r.readLine())!= null) {
                if (line.isEmpty()) continue;
                if (line.charAt(0)=='>') {
                    final Matcher m = inchipattern.matcher(line);
                    if (m.find()) {
                        if (m.group(1) != null) {
                            inchi = m.group(1);
                        } else if (m.group(2) != null) {
                            inchikey = m.group(2);
                        }
                        if (inchi != null && inchikey != null) return new InChI(inchikey, inchi);
                    }
                }
            }
            // no InChIKey given in the file: compute it from the InChI
            if (inchi != null)
                return new InChI(InChIGeneratorFactory.getInstance().getInChIGenerator(
                        InChIGeneratorFactory.getInstance().getInChIToStructure(
                                inchi, DefaultChemObjectBuilder.getInstance()
                        ).getAtomContainer()
                ).getInchiKey(),
                        inchi);
            else return null;
        } catch (Exception e) {
            System.err.println("File Error: " + msFile);
            throw new RuntimeException(e);
        }
    }

    public static IAtomContainer inchi2mol(String inchi) {
        try {
            if (inchi==null)
                throw new NullPointerException("Given InChI is null");
            if (inchi.isEmpty())
                throw new IllegalArgumentException("Empty string given as InChI");

            InChIToStructure s = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, DefaultChemObjectBuilder.getInstance());
            // A WARNING status is printed and the structure is still returned; any other non-OK
            // status becomes a CDKException, which is rethrown wrapped in a RuntimeException.
            if (s.getReturnStatus() != INCHI_RET.OKAY) {
                if (s.getReturnStatus() == INCHI_RET.WARNING) {
                    System.out.println("Warning: " + s.getMessage() + " for :" + inchi);
                } else {
                    throw new CDKException(s.getMessage());
                }
            }
            final IAtomContainer container = s.getAtomContainer();
            container.setID(inchi);
            return s.getAtomContainer();
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    public static String inchi2inchiKey(String inchi) {
        try {
            if (inchi==null)
                throw new NullPointerException("Given InChI is null");
            if (inchi.isEmpty())
                throw new IllegalArgumentException("Empty string given as InChI");

            // Computes the key directly from the InChI string through the native InChI library,
            // without building a structure.
            JniInchiOutputKey key = JniInchiWrapper.getInchiKey(inchi);
            if (key.getReturnStatus()!= INCHI_KEY.OK) {
                throw new RuntimeException("Error while creating InChIKey: " + key.getReturnStatus());
            }
            return key.getKey();
        } catch (JniInchiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps existing paths only: a directory contributes its direct non-directory children but no
     * deeper levels, and missing paths are dropped silently.
     */
    public static File[] getFiles(String[] args) {
        final ArrayList<File> files = new ArrayList<>();
        for (String arg : args) {
            final File f = new File(arg);
            if (f.exists()) {
                if (f.isDirectory()) {
                    for (File g : f.listFiles()) {
                        if (!g.isDirectory())
                            files.add(g);
                    }
                } else {
                    files.add(f);
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }


}
