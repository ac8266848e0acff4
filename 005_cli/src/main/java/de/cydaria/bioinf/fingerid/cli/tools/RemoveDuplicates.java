/*
 * Finds compounds that share an InChI 2D key and writes the names of those to drop into
 * delete_duplicates.txt. Within each group of two or more, compounds are compared by NB scores
 * normalized with per-compound norms and by PPKr scores, and both score sets are printed. UPGMA
 * clusters the group on the NB scores at threshold T. One compound is kept per cluster, and every
 * other name in the group is written out.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.KernelRequirements;
import de.cydaria.bioinf.fingerid.Kernels;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.cli.tools.temp.UPGMA;
import de.cydaria.bioinf.fingerid.kernels.LB;
import de.cydaria.bioinf.fingerid.kernels.NB;
import de.cydaria.bioinf.fingerid.kernels.PPKr;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RemoveDuplicates implements CliTool {
    @Override
    public void run(ToolSet tools, final Configuration config, Reporter reporter) throws IOException {
        final String threshold = config.getArg("--treshold");
        // Reads the threshold from the --treshold argument with 0.85 as the default; a non-numeric
        // value makes Double.parseDouble throw NumberFormatException.
        final double T = threshold == null ? 0.85 : Double.parseDouble(threshold);
        System.out.println("Use threshold " + T);
        System.out.flush();
        // The output file is created or truncated before any work, so it exists even when there
        // are no duplicates, and try-with-resources closes it when the method ends.
        try (PrintStream toDeletePrint = new PrintStream("delete_duplicates.txt")) {
            final List<Compound> compounds = config.getCompounds();
            final HashMap<String, List<Compound>> buckets = new HashMap<>();
            for (Compound c : compounds) {
                // Groups compounds by InChI key2D, keeping input order inside each bucket.
                List<Compound> cmps = buckets.get(c.getInchi().key2D());
                if (cmps == null) {
                    cmps = new ArrayList<>();
                    buckets.put(c.getInchi().key2D(), cmps);
                }
                cmps.add(c);
            }

            final NB nb = new NB();
            final PPKr ppkr = new PPKr();

            for (List<Compound> bucket : buckets.values()) {
                // A bucket with a single compound has no duplicate and writes nothing.
                if (bucket.size() <= 1)
                    continue;
                final SimpleSpectrum[] spectra = new SimpleSpectrum[bucket.size()];
                final FTree[] trees = new FTree[bucket.size()];
                final double[] mz = new double[bucket.size()];
                for (int i = 0; i < bucket.size(); ++i) {
                    final Compound c = bucket.get(i);
                    spectra[i] = config.getSpectrum(c);
                    trees[i] = config.getCompoundTree(c);
                    mz[i] = config.getPrecursorMass(c);
                }
                KernelRequirements r = new KernelRequirements(trees, spectra, mz);
                final double[][] nbscores = new double[bucket.size()][bucket.size()], ppkscores = new double[bucket.size()][bucket.size()];
                // NB preprocessing over the whole bucket has to come before the norms and rows,
                // which all take p.
                LB.Preprocessed p = nb.prepare(trees, spectra, mz, r);
                final double[] norms = new double[bucket.size()];
                for (int i = 0; i < norms.length; ++i) {
                    norms[i] = nb.computeNorm(trees[i], spectra[i], mz[i], p);
                }
                for (int i = 0; i < bucket.size(); ++i) {
                    nb.computeRow(trees, trees[i], spectra[i], mz[i], nbscores[i], 0, bucket.size(), p);
                    for (int j = 0; j < bucket.size(); ++j) {
                        // Each NB score is normalized by the norms of its two compounds through
                        // Kernels.norm; the PPKr scores below stay unnormalized and are only
                        // printed.
                        nbscores[i][j] = Kernels.norm(nbscores[i][j], norms[i], norms[j]);
                    }
                    ppkr.computeRow(spectra[i], mz[i], spectra, mz, ppkscores[i], 0, bucket.size(), null);
                }

                System.out.println(bucket.get(0).getInchi().key2D() + " with " + bucket.size() + " Duplicates.");
                System.out.println("PPK: " + Arrays.toString(getScores(ppkscores)));
                System.out.println("NB: " + Arrays.toString(getScores(nbscores)));


                // Clustering uses the normalized NB scores only, with T as the cut.
                final List<List<Compound>> clusters = new UPGMA(bucket, nbscores).getClusters(T);
                final List<Compound> chosen = new ArrayList<>();
                for (List<Compound> cluster : clusters) {
                    // Sorts each cluster by ascending number of tree edges; a tree that fails to
                    // load compares as equal.
                    Collections.sort(cluster, new Comparator<Compound>() {
                        @Override
                        public int compare(Compound o1, Compound o2) {
                            try {
                                return config.getCompoundTree(o1).numberOfEdges() - config.getCompoundTree(o2).numberOfEdges();
                            } catch (IOException e) {
                                return 0;
                            }
                        }
                    });
                    boolean selected = false;
                    for (int i = 0; i < cluster.size(); ++i) {
                        if (config.getCompoundTree(cluster.get(i)).numberOfVertices() > 3) {
                            // Picks the middle of the suffix that starts at the first compound
                            // whose tree has more than 3 vertices, e.g. in a cluster of 5 with the
                            // first match at i=1 it picks index 1 + 4/2 = 3.
                            chosen.add(cluster.get(i + (cluster.size() - i) / 2));
                            selected = true;
                            break;
                        }
                    }
                    // If no tree in the cluster has more than 3 vertices, the last compound is
                    // kept, which after the sort has the most edges.
                    if (!selected) chosen.add(cluster.get(cluster.size() - 1));
                }
                System.out.print("Pick " + chosen.size() + " / " + bucket.size() + ": ");
                for (Compound c : chosen) {
                    System.out.print(c.getName() + " ");
                }
                System.out.println("");
                HashSet<String> toDelete = new HashSet<>();
                // Names are compared rather than objects, so a chosen name also keeps any other
                // compound in the bucket with the same name off the list.
                for (Compound c : bucket) toDelete.add(c.getName());
                for (Compound c : chosen) toDelete.remove(c.getName());
                for (String name : toDelete) toDeletePrint.println(name);
            }

        }
    }

    /**
     * Collects the strictly lower triangle m[i][j] with j < i and sorts it ascending, so an n x n
     * matrix gives n(n-1)/2 values, e.g. 3 for n = 3; the diagonal and upper triangle are ignored.
     */
    public double[] getScores(final double[][] m) {
        final TDoubleArrayList list = new TDoubleArrayList();
        for (int i = 0; i < m.length; ++i) {
            for (int j = 0; j < i; ++j) {
                list.add(m[i][j]);
            }
        }
        list.sort();
        return list.toArray();
    }

    @Override
    public String getName() {
        return "remove-duplicates";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
