/*
 * Turns the fragmentation trees of the configured compounds into sparse linear-SVM features and
 * fits one model per selected fingerprint position. Four feature blocks are numbered one after
 * another through the shared index counter: fragment formulas, root losses, node subformulas and
 * unfragmented subformulas. Each block's end is read from index right after its indexing call, so
 * those calls must stay in that order. The formula-to-index table goes to a file named features,
 * and every sample's feature list is filled in parallel. Each model is then trained on all folds
 * but fold 1 and scored on fold 1, and its weights are summarised and collected into a matrix
 * written to MATRIX. run3 is a separate pass that derives element formulas of circular-fingerprint
 * substructures.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import com.google.common.io.Files;

import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.FragmentSet;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.fingerprints.ECFPFingerprinter;
import de.cydaria.bioinf.fingerid.kernels.UFS;
import de.cydaria.bioinf.fingerid.svm.Crossvalidation;
import de.cydaria.bioinf.fingerid.svm.FeatureList;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SimpleSample;
import de.cydaria.bioinf.fingerid.svm.Svm;
import de.cydaria.bioinf.fingerid.svm.SvmInstance;
import de.cydaria.bioinf.fingerid.svm.SvmModel;
import de.cydaria.bioinf.fingerid.utils.FormulaCounter;
import de.cydaria.bioinf.fingerid.utils.FormulaWeighter;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;

public class TempTest implements CliTool {

    /**
     * Couples a compound with its position in the compound list. That position is also the row
     * read from the fingerprint array when labels are set. Compounds with the same 2D InChI key
     * report the same group.
     */
    private static class Smp extends SimpleSample {

        private Compound compound;
        private int index;

        public Smp(int index, Compound compound) {
            this.compound = compound;
            this.index = index;
        }

        public Object getGroup() {
            return compound.getInchi().key2D();
        }
    }

    /**
     * Groups circular-fingerprint substructures by hash and, for each hash, collects the element
     * formulas of the atoms it covers across all compounds. Hashes seen with fewer than five
     * distinct formulas supply candidate formulas. Those that FragmentSet.getMatchingFormulas
     * already returns are dropped, and the rest are printed. I/O or CDK errors only print a stack
     * trace.
     */
    public void run3(ToolSet tools, Configuration config, Reporter reporter) {
        final HashSet<MolecularFormula> formulas = new HashSet<>();
        final HashMap<Integer, HashSet<MolecularFormula>> perFp = new HashMap<>();

        try {
            final List<Compound> compounds = config.getCompounds();

            final ECFPFingerprinter ecfp = new ECFPFingerprinter();
            final Fingerprinter fpi = new Fingerprinter(Arrays.<IFingerprinter>asList(ecfp));
            for (final Compound c : compounds) {
                final InChI i = c.getInchi();
                IAtomContainer mol = fpi.convertInchi2Mol(i.in2D);
                // The bit fingerprint returned here is discarded. The call is made on the same
                // ecfp instance whose details the next line reads, so it has to come first.
                ecfp.getBitFingerprint(mol);
                CircularFingerprinter.FP[] fps = ecfp.getRelevantFingerprintDetails();
                for (CircularFingerprinter.FP fp : fps) {
                    if (!perFp.containsKey(fp.hashCode)) {
                        perFp.put(fp.hashCode, new HashSet<MolecularFormula>());
                    }
                    final HashSet<MolecularFormula> formulaSet = perFp.get(fp.hashCode);
                    final HashMap<Element,Integer> mutable = new HashMap<>();
                    final PeriodicTable T = PeriodicTable.getInstance();
                    // Counts atoms per element over the substructure: atoms C, C, O give the map
                    // {C=2, O=1}, which becomes the formula C2O.
                    for (int atom : fp.atoms) {
                        String sym = mol.getAtom(atom).getSymbol();
                        Element e = T.getByName(sym);
                        if (mutable.containsKey(e)) {
                            mutable.put(e, mutable.get(e) + 1);
                        } else mutable.put(e, 1);
                    }
                    formulaSet.add(MolecularFormula.fromElementMap(mutable));
                }
            }
            for (final Map.Entry<Integer, HashSet<MolecularFormula>> entry : perFp.entrySet()) {
                System.out.println(entry.getKey() + ": " + entry.getValue());
                // Keeps formulas only from hashes that map to at most four distinct formulas, so a
                // hash shared by many different substructures contributes nothing.
                if (entry.getValue().size() < 5) {
                    formulas.addAll(entry.getValue());
                }
            }
            for (MolecularFormula alreadyKnown : FragmentSet.getMatchingFormulas()) {
                formulas.remove(alreadyKnown);
            }
            System.out.println("NEW FORMULAS:");
            System.out.println(formulas);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs compounds, their trees and their fingerprints from config. An I/O error while loading,
     * writing the table or training ends the run with a stack trace. An error while computing one
     * sample's features only leaves that sample's feature list unset.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            final TIntArrayList fpIndizes = new TIntArrayList();
            final TrainedCSIFingerId fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            for (Predictor p : fingerid.getPredictors()) {
                // Only fingerprint positions whose predictor has a smaller class of at least 50
                // and an F score of at least 0.25 get a model. fpIndizes keeps their real indices
                // in predictor order, and position f in it becomes the MATRIX column.
                if (p.getPerformance().getSmallerClassSize() >= 50 && p.getPerformance().getF() >= 0.25)
                    fpIndizes.add(p.getRealIndex());
            }

            final List<Compound> compounds = config.getCompounds();
            final List<FTree> trees = new ArrayList<>();

            // trees keeps the order of compounds; it is used only to choose and weight the
            // features.
            for (Compound c : compounds) {
                trees.add(config.getCompoundTree(c));
            }
            final HashMap<MolecularFormula,Integer> fragments, rootLosses, subsets, subsets2;
            final int FRAGMENT, RLB, WNSF, UFS;

            // The blocks occupy [0,FRAGMENT), [FRAGMENT,RLB), [RLB,WNSF) and [WNSF,UFS), which the
            // weight summary below relies on. With 3 fragments, 2 losses and 4 subformulas,
            // fragments get 0–2, losses 3–4, node subformulas 5–8 and unfragmented subformulas
            // 9–12, and index ends at 13.
            fragments = indexing(getFragments(trees));
            FRAGMENT = index;
            rootLosses = indexing(getRootLosses(trees));
            RLB = index;

            final HashSet<MolecularFormula> subs = getSubsets(trees);
            final FormulaWeighter subsetWeights = averageSubsetNum(subs, trees);
            subsets = indexing(subs);
            WNSF = index;
            // The same subformula set is indexed a second time so the unfragmented-subformula
            // values get their own index range.
            subsets2 = indexing(subs);
            UFS = index;

            // Maps a feature index back to its formula for the top-coefficient printout; it is
            // filled while the feature table is written.
            final MolecularFormula[] formulasPerIndex = new MolecularFormula[index];

            final boolean[][] fingerprints = new boolean[compounds.size()][];
            for (int k=0; k < compounds.size(); ++k) {
                fingerprints[k] = config.getFingerprintArray(compounds.get(k));
            }

            // Each block starts with a '#' header line, followed by one line per formula of the
            // form formula, tab, index. The order within a block follows HashMap iteration.
            try (final BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("features"))) {
                bw.write("# fragments\n");
                for (Map.Entry<MolecularFormula,Integer> frag : fragments.entrySet()) {
                    bw.write(frag.getKey().toString());
                    bw.write('\t');
                    bw.write(String.valueOf(frag.getValue()));
                    bw.newLine();
                    formulasPerIndex[frag.getValue()] = frag.getKey();
                }
                bw.write("# root losses\n");
                for (Map.Entry<MolecularFormula,Integer> frag : rootLosses.entrySet()) {
                    bw.write(frag.getKey().toString());
                    bw.write('\t');
                    bw.write(String.valueOf(frag.getValue()));
                    bw.newLine();
                    formulasPerIndex[frag.getValue()] = frag.getKey();
                }
                bw.write("# node subformulas\n");
                for (Map.Entry<MolecularFormula,Integer> frag : subsets.entrySet()) {
                    bw.write(frag.getKey().toString());
                    bw.write('\t');
                    bw.write(String.valueOf(frag.getValue()));
                    bw.newLine();
                    formulasPerIndex[frag.getValue()] = frag.getKey();
                }
                bw.write("# unfragmented subformulas\n");
                for (Map.Entry<MolecularFormula,Integer> frag : subsets2.entrySet()) {
                    bw.write(frag.getKey().toString());
                    bw.write('\t');
                    bw.write(String.valueOf(frag.getValue()));
                    bw.newLine();
                    formulasPerIndex[frag.getValue()] = frag.getKey();
                }
            }



            SvmInstance svm = Svm.getLinearSvm();
            // first, do crossvalidation which linear kernel
            final List<Smp> samples = new ArrayList<>(compounds.size());
            for (int k=0; k < compounds.size(); ++k) {
                samples.add(new Smp(k, compounds.get(k)));
            }
            final Crossvalidation<Smp> crossvalidation = new Crossvalidation<>(samples, 5, true, true);
            // One task per sample computes its features from a freshly fetched tree and sets them
            // on that sample. The index maps and subsetWeights are only read by the tasks.
            final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            for (final Smp smp : samples) {
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final List<Nd> nds = getFeatures(config.getCompoundTree(smp.compound),fragments,rootLosses,subsets,subsets2,subsetWeights);
                            // getFeatures returns its entries sorted by index, and they are added
                            // in that order.
                            final FeatureList list = svm.newFeatureList(nds.size());
                            for (Nd nd : nds) {
                                list.add(nd.index, nd.value);
                            }
                            smp.setFeatureList(list);
                            System.out.println(smp.compound.getName());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            service.shutdown();
            try {
                // Waits until every feature task finishes. If interrupted, the trace is printed
                // and training continues with whatever feature lists have been set.
                service.awaitTermination(10, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final Sample[] train, test;
            // Training uses every fold except fold 1, which is held out for evaluation.
            train = crossvalidation.getFoldsArrayWithout(new int[]{1}); test = crossvalidation.getFoldsArray(new int[]{1});

            final int M = fpIndizes.size();
            final double[][] MATRIX = new double[index][M];

            System.out.println("\n\n#######################\n\n");

            for (int f=0; f < M; ++f) {
                final ParameterC c;
                // The C value comes from the first line of the per-fingerprint file; without that
                // file, 10 is used.
                if (!config.cfile(fpIndizes.get(f)).exists()) {
                    System.err.println("Do not find correct c parameter. Just use 10.");
                    c = new ParameterC(10d);
                } else {
                    c = ParameterC.fromString(Files.readFirstLine(config.cfile(fpIndizes.get(f)), Charset.forName("UTF-8")));
                }
                System.out.println("train " + fpIndizes.get(f) + " with " + c);
                svm.setParameter("c", c.value);
            for (Smp s : samples) {
                // Labels are rewritten on the shared sample objects for every fingerprint: +1 when
                // the compound has that bit set, -1 otherwise.
                s.setLabel(fingerprints[s.index][fpIndizes.get(f)] ? 1d : -1d);
            }
            svm.setSamples(train);
            final SvmModel model = svm.train();
            System.out.println("held-out fold: " + Svm.evaluateClassificationPerformance(test, model.predict(test)));
            // w[i] is the weight of the feature whose index is is[i].
            final double[] w = model.getFeatureWeights();
            final int[] is = model.getSupportVectors();
            double frag=0d,rlb=0d,sub=0d,leafSets=0d;
            final List<Nd> largestCoefs = new ArrayList<>();
            for (int i=0; i < w.length; ++i) {
                int supportIndex = is[i];
                if (supportIndex >= index) continue; // the weight of the model's bias, no feature
                // MATRIX rows are feature indices and its columns are positions in fpIndizes;
                // features that get no weight stay 0.
                MATRIX[supportIndex][f] = w[i];
                largestCoefs.add(new Nd(supportIndex,w[i]));
                // Sums absolute weights per block, using the block bounds set during indexing.
                if (supportIndex < FRAGMENT) frag += Math.abs(w[i]);
                else if (supportIndex < RLB) rlb += Math.abs(w[i]);
                else if (supportIndex < WNSF) sub += Math.abs(w[i]);
                else leafSets += Math.abs(w[i]);
            }
            // With absolute sums 3, 1, 0 and 0, the shares print as 75, 25, 0 and 0 percent. If
            // total is 0, every share is NaN. No newline follows the printf.
            double total = (frag+rlb+sub+leafSets);
            System.out.printf("Coefficients: NB = %.4f %%, RLB = %.4f %%, WNSF = %.4f %%, UFS = %.4f %%", 100d*frag/total, 100d*rlb/total, 100d*sub/total, 100d*leafSets/total);
            // Orders by descending absolute weight. Nd's own ordering is by index, hence the
            // explicit comparator.
            Collections.sort(largestCoefs, new Comparator<Nd>() {
                @Override
                public int compare(Nd o1, Nd o2) {
                    return Double.compare(Math.abs(o2.value), Math.abs(o1.value));
                }
            });
            // Prints at most 25 features with their formula and block name; NB marks the fragment
            // block.
            for (int j=0; j < Math.min(25, largestCoefs.size()); ++j) {
                final Nd nd = largestCoefs.get(j);
                int i = nd.index;
                final String descriptor;
                if (i < FRAGMENT) {
                    descriptor = "NB";
                } else if (i < RLB) {
                    descriptor = "RLB";
                } else if (i < WNSF) {
                    descriptor = "WNSF";
                } else descriptor = "UFS";
                System.out.printf("%s (%s) = %.5f \t", formulasPerIndex[i], descriptor, nd.value);
            }
            System.out.println("\n");
            // end of model training


        }



        // Written once, after every fingerprint's model, so MATRIX holds all columns.
        new KernelToNumpyConverter().writeToFile(new File("MATRIX"), MATRIX);






        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Next free feature index. Each indexing call advances it, and after all four blocks it equals
     * the total feature count that sizes MATRIX and formulasPerIndex.
     */
    private int index=0;

    /**
     * Gives each formula the next index in set iteration order. With index 3 and two formulas,
     * they get 3 and 4, and index becomes 5.
     */
    private HashMap<MolecularFormula, Integer> indexing(HashSet<MolecularFormula> fragments) {
        final HashMap<MolecularFormula, Integer> map = new HashMap<>(fragments.size());
        for (MolecularFormula f : fragments) {
            map.put(f, index++);
        }
        return map;
    }

    /**
     * One sparse feature entry: a feature index and its value. The natural ordering by index lets
     * getFeatures return its entries sorted by index.
     */
    private static class Nd implements Comparable<Nd> {
        private int index;
        private double value;

        public Nd(int index, double value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public int compareTo(Nd o) {
            return Integer.compare(index,o.index);
        }
    }
    /**
     * Builds one tree's sparse features. Each fragment with an indexed formula adds 1, and each
     * non-root fragment adds 1 for its root loss if that loss is indexed. A formula found at
     * several fragments adds one entry per fragment, all with the same index. A node subformula
     * contained in the root gets the number of fragments containing it divided by its average from
     * averageSubsetNum; for example, 4 fragments with an average of 2.0 give 2.0. Unfragmented
     * subformulas take their values from UFS.getVector with argument 3.
     */
    private List<Nd> getFeatures(FTree tree, HashMap<MolecularFormula, Integer> fragments, HashMap<MolecularFormula, Integer> rootLosses, HashMap<MolecularFormula, Integer> subsets, HashMap<MolecularFormula, Integer> subsets2, FormulaWeighter subsetWeights) {
        final List<Nd> nds = new ArrayList<>(100);

        for (Fragment f : tree) {
            Integer i = fragments.get(f.getFormula());
            if (i!=null) {
                nds.add(new Nd(i,1d));
            }
            if (f.isRoot()) continue;
            MolecularFormula g = tree.getRoot().getFormula().subtract(f.getFormula());
            Integer j = rootLosses.get(g);
            if (j!=null) nds.add(new Nd(j,1d));
        }
        for (MolecularFormula sub : subsets.keySet()) {
            if (tree.getRoot().getFormula().isSubtractable(sub)) {
                int count=0;
                for (Fragment f : tree) {
                    if (f.getFormula().isSubtractable(sub)) ++count;
                }
                if (count>0) {
                    nds.add(new Nd(subsets.get(sub), ((double)count) / subsetWeights.get(sub)));
                }
            }
        }
        FormulaWeighter vector = UFS.getVector(subsets2.keySet(), tree, 3);
        for (MolecularFormula formula : vector.getFormulas()) {
            nds.add(new Nd(subsets2.get(formula),vector.get(formula)));
        }
        Collections.sort(nds);
        return nds;

    }

    /**
     * Over all trees, counts the root formula minus the fragment formula for every non-root
     * fragment. Only formulas left after fc.threshold(10) become root-loss features.
     */
    private HashSet<MolecularFormula> getRootLosses(List<FTree> trees) {
        FormulaCounter fc = new FormulaCounter();
        for (FTree tree : trees) {
            for (Fragment f : tree) {
                if (f.isRoot()) continue;
                MolecularFormula rlb = tree.getRoot().getFormula().subtract(f.getFormula());
                fc.increment(rlb);
            }
        }
        fc.threshold(10);
        return new HashSet<>(fc.getFormulas());
    }

    /**
     * For each subformula g, counts the fragments (roots included) in all trees whose formula
     * contains g, and separately the trees whose root contains g. The result is the ratio of the
     * two. If g is in the root of 2 trees and in 6 fragments overall, its weight is 3.0.
     */
    private FormulaWeighter averageSubsetNum(HashSet<MolecularFormula> subsets, List<FTree> trees) {
        FormulaWeighter map = new FormulaWeighter();
        FormulaCounter numTrees = new FormulaCounter();

        for (FTree tree : trees) {
            for (Fragment f : tree) {
                for (MolecularFormula g : subsets) {
                    if (f.getFormula().isSubtractable(g)) {
                        map.increment(g);
                        if (f.isRoot()) numTrees.increment(g);
                    }
                }
            }
        }
        for (MolecularFormula g : subsets) {
            map.set(g, map.get(g) / numTrees.get(g));
        }
        return map;
    }



    /**
     * Takes the formula keys that FragmentSet.findFragmentsInTrees returns for all trees.
     */
    private HashSet<MolecularFormula> getSubsets(List<FTree> trees) {
        return new HashSet<>(FragmentSet.findFragmentsInTrees(trees.toArray(new FTree[trees.size()])).keySet());
    }

    /**
     * Counts every fragment formula, roots included, across all trees. Only formulas left after
     * fc.threshold(10) become fragment features.
     */
    private HashSet<MolecularFormula> getFragments(List<FTree> trees) {
        FormulaCounter fc = new FormulaCounter();
        for (FTree tree : trees) {
            for (Fragment f : tree) {
                fc.increment(f.getFormula());
            }
        }
        fc.threshold(10);
        return new HashSet<>(fc.getFormulas());
    }



    @Override
    public String getName() {
        return "temp";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
