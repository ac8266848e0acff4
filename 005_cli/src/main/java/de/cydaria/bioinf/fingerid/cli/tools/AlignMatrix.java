/*
 * Maps each project compound to its row in a matrix whose rows follow a name file, then writes the
 * matrix again in project order through KernelToNumpyConverter. Lines of the name file are
 * trimmed, but the project's compound names are used as they are. A matrix with as many columns as
 * rows is taken as a kernel, so its columns get the same permutation as its rows.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reorders a kernel or prediction matrix (a text matrix, one row per compound) whose rows follow
 * the compound names of a file (one name per line) into the project's compound order; a square
 * matrix gets its columns reordered too. Arguments: MATRIX NAMES OUTPUT.
 */
public class AlignMatrix implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // With fewer than three arguments the error goes to the reporter and nothing is read or
        // written.
        if (config.getArgs().length < 3) {
            reporter.error(this, new IllegalArgumentException("usage: " + getName() + " MATRIX NAMES OUTPUT"));
            return;
        }
        final double[][] matrix = new KernelToNumpyConverter().readFromFile(new File(config.getArgs()[0]));
        final List<String> names = Files.readAllLines(new File(config.getArgs()[1]).toPath(), config.getCharset());
        if (names.size() != matrix.length)
            throw new IOException(names.size() + " names for a matrix of " + matrix.length + " rows");
        // If a name repeats, the later row overwrites the earlier one. Names in the file that are
        // not project compounds are simply never looked up.
        final Map<String, Integer> rowOf = new HashMap<>();
        for (int i = 0; i < names.size(); ++i) rowOf.put(names.get(i).trim(), i);
        final List<Compound> compounds = config.getCompounds();
        final int[] order = new int[compounds.size()];
        // order[k] is the matrix row of the k-th project compound. For example, names B, A, C with
        // project order A, B, C give order = {1, 0, 2}.
        for (int k = 0; k < order.length; ++k) {
            final Integer row = rowOf.get(compounds.get(k).getName());
            if (row == null) throw new IOException("compound " + compounds.get(k).getName() + " is not in " + config.getArgs()[1]);
            order[k] = row;
        }
        // Any matrix whose row count equals the length of its first row counts as square. With
        // order {1, 0, 2}, aligned[0][1] becomes matrix[1][0].
        final boolean square = matrix.length == matrix[0].length;
        final double[][] aligned = new double[order.length][];
        for (int k = 0; k < order.length; ++k) {
            final double[] row = matrix[order[k]];
            if (!square) aligned[k] = row.clone();
            else {
                aligned[k] = new double[order.length];
                for (int l = 0; l < order.length; ++l) aligned[k][l] = row[order[l]];
            }
        }
        final File output = new File(config.getArgs()[2]);
        new KernelToNumpyConverter().writeToFile(output, aligned);
        reporter.reportWriteFile(this, output);
    }

    @Override
    public String getName() {
        return "align-matrix";
    }

    @Override
    public String getDescription() {
        return "reorders a kernel or prediction matrix given with the compound names of its rows into the compound order of the project";
    }
}
