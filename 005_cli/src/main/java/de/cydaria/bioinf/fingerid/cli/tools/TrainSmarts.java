/*
 * Trains SVMs for custom substructure patterns instead of the configured fingerprint. Each
 * argument is either a pattern or a file holding one pattern per line, and each pattern is matched
 * against every compound's molecule. Patterns matching fewer than 25 compounds are left out of
 * training. For every pattern, tanimotos.csv records how closely its match set resembles each
 * property of the masked fingerprint version, with ECFP properties and other properties kept
 * apart. The kept patterns are trained on the compacted boolean matrix, and each model is written
 * to customModels under its original pattern index.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ExtendedConnectivityProperty;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MolecularProperty;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.gui.FasterSmartsQueryTool;
import de.cydaria.bioinf.fingerid.gui.FingerprinterTool;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TShortArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

public class TrainSmarts implements CliTool {

    public static void main(String[] args) {
        FasterSmartsQueryTool instance = new FasterSmartsQueryTool("[#6]-1-[#6]\\[#6]=[#6]/[#6]-[#6]\\[#6]=[#6]/1", SilentChemObjectBuilder.getInstance());
    }

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        final String[] args = config.getArgs();
        final List<String> descriptors = new ArrayList<>();
        try {
            final List<Compound> compounds = config.getCompounds();
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            final double[][]  kernel = new KernelToNumpyConverter().readFromFile(config.getMKL());
            final ArrayList<FingerprinterTool> fptools = new ArrayList<>();
            for (int k=0; k < args.length; ++k) {
                if (new File(args[k]).exists()) {
                    for (String line : Files.readAllLines(new File(args[k]).toPath(), config.getCharset())) {
                        // Only the text before "\t#" is parsed as a pattern, while the whole line
                        // is kept as its descriptor; lines that fail to parse are skipped for both
                        // lists, so fptools and descriptors stay aligned.
                        String[] tbs = line.split("\t#");
                        try {
                            FingerprinterTool tool = new FingerprinterTool(tbs[0]);
                            fptools.add(tool);
                            descriptors.add(line);
                        } catch (Throwable e) {
                            System.err.println("Cannot parse '" + tbs[0]+"'");
                        }
                    }
                } else {
                    fptools.add(new FingerprinterTool(args[k]));
                    descriptors.add(args[k]);
                }
            }
            final FingerprinterTool[] fps = fptools.toArray(new FingerprinterTool[fptools.size()]);
            // counts[s] is the number of compounds that pattern s matches; -1 marks a pattern
            // whose search threw, and that pattern is not searched again, so it stays false for
            // all later compounds.
            final int[] counts = new int[fps.length];
            for (int k=0; k < compounds.size(); ++k) {
                fingerprints[k] = new boolean[fps.length];
                // The molecule is rebuilt from the compound's 2D InChI, and every pattern is
                // matched against it.
                IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(compounds.get(k).getInchi().in2D, SilentChemObjectBuilder.getInstance()).getAtomContainer();
                for (int s=0; s < fps.length; ++s) {
                    if (counts[s]>=0) {
                        try {
                            fingerprints[k][s] = fps[s].matches(mol);
                        } catch (Throwable e) {
                            System.err.println("Cannot search with '" + fps[s].getHighlightingSmarts()[0] + "' at index " + s);
                            e.printStackTrace();
                            counts[s] = -1;
                        }
                        if (fingerprints[k][s]) ++counts[s];
                    }
                }
            }
            InChI[] inchis  = new InChI[compounds.size()];
            for (int k=0; k < compounds.size(); ++k) inchis[k] = compounds.get(k).getInchi();
            final TIntArrayList inds = new TIntArrayList();
            for (int i=0; i < fps.length; ++i) {
                // A pattern needs at least 25 matches to be trained; failed patterns, with a count
                // of -1, always land in the ignore branch.
                if (counts[i]>=25) {
                    inds.add(i);
                    System.out.println(""+ i + ".) " + descriptors.get(i)+ " with frequency " + counts[i]);
                } else {
                    System.out.println("Ignore " + descriptors.get(i)+ " due to low frequency of " + counts[i]);
                }
            }
            final int[] indizes = inds.toArray();
            System.out.flush();


            final MaskedFingerprintVersion v = config.getMaskedFingerprintVersion();
            // For each allowed property, the lists hold the positions of the compounds that have
            // it. Compounds are visited in order, so each list is ascending, as tanimoto requires.
            // Positions are shorts, so they are correct only up to 32767 compounds.
            final HashMap<Integer, TShortArrayList> transposedFingerprintsX = new HashMap<>();
            for (int index : v.allowedIndizes()) {
                transposedFingerprintsX.put(index, new TShortArrayList());
            }
            {
                short k = 0;
                for (Compound c : compounds) {
                    final Fingerprint fp = v.mask(config.getFingerprint(c));
                    for (FPIter p : fp.presentFingerprints()) {
                        transposedFingerprintsX.get(p.getIndex()).add(k);
                    }
                    ++k;
                }
            }
            // Row k belongs to the k-th allowed index, in the same order as props, so props.get(j)
            // describes row j.
            short[][] transposedFingerprints = new short[transposedFingerprintsX.size()][];
            {
                short k = 0;
                for (int index : v.allowedIndizes()) {
                    transposedFingerprints[k++] = transposedFingerprintsX.get(index).toArray();
                }
            }

            final List<MolecularProperty> props = new ArrayList<>();
            for (int index : v.allowedIndizes()) {
                props.add(v.getMolecularProperty(index));
            }

            try (PrintStream s = new PrintStream("tanimotos.csv")) {
                s.println("index\tdescriptor\ttanimoto\tecfp");
                for (int i = 0; i < fps.length; ++i) {
                    // bits lists, in ascending order, the compounds matched by pattern i; ignored
                    // patterns get a CSV row too.
                    final TShortArrayList bits = new TShortArrayList(Math.max(10, counts[i]));
                    for (int j = 0; j < fingerprints.length; ++j) {
                        if (fingerprints[j][i]) bits.add((short) j);
                    }
                    final short[] ary = bits.toArray();
                    double maxTanimoto = 0d;
                    double ecfpTanimoto = 0d;
                    for (int j = 0; j < transposedFingerprints.length; ++j) {
                        final double tanimoto = tanimoto(transposedFingerprints[j], ary);
                        if (props.get(j) instanceof ExtendedConnectivityProperty) {
                            ecfpTanimoto = Math.max(tanimoto, ecfpTanimoto);
                        } else
                            maxTanimoto = Math.max(tanimoto, maxTanimoto);
                    }
                    s.print(i);
                    s.print("\t");
                    s.print(descriptors.get(i));
                    s.print("\t");
                    s.print(maxTanimoto);
                    s.print("\t");
                    s.print(ecfpTanimoto);
                    s.print("\n");
                    s.flush();
                }
            }

            // The matrix is compacted to the kept patterns, for example indizes [2,5] turns each
            // row into [old[2], old[5]] with fakeIndizes [0,1], so predictor p belongs to pattern
            // indizes[p].
            final int[] fakeIndizes = new int[indizes.length];
            for (int i=0; i < fakeIndizes.length; ++i) fakeIndizes[i] = i;
            for (int i=0; i < compounds.size(); ++i) {
                final boolean[] old = fingerprints[i];
                fingerprints[i] = new boolean[fakeIndizes.length];
                int k = 0;
                for (int j : indizes) fingerprints[i][k++] = old[j];
            }




            // The check comes after the CSV is written, so tanimotos.csv exists even when no
            // pattern is frequent enough to train.
            if (indizes.length==0) return;
            reporter.report(this, "Start training");

            Train train = new Train(inchis, fingerprints, kernel);
            train.sequentialCrossvalidation(config.getTrainFold());
            train.setCSelections(config.getCSelection());
            train.restrictToFingerprints(fakeIndizes);
            Train.WeightMode sampleWeightMode = config.getSampleWeightMode();
            if (sampleWeightMode!= Train.WeightMode.UNIT) {
                FTree[] trees = new FTree[compounds.size()];
                for (int k=0; k < trees.length; ++k) trees[k] = config.getCompoundTree(compounds.get(k));
                train.setSampleWeightMode(config.getSampleWeightMode(), trees);
            } else {
                train.setSampleWeightMode(Train.WeightMode.UNIT,null);
            }
            final Predictor[] predictors = train.startTraining().predictors;
            final File dir = config.getFile("customModels");
            if (!dir.exists()) dir.mkdir();
            // Model files are named by the original pattern index f, not the compacted position p.
            for (int p = 0; p < predictors.length; p++) {
                final int f = indizes[p];
                final String des = descriptors.get(f);
                // write model file
                try (
                        BufferedWriter bw = Files.newBufferedWriter(new File(dir, String.valueOf(f)+".model").toPath(), config.getCharset());
                ) {
                    predictors[p].writeModel(bw);
                    System.out.println(des + "\t" + predictors[p].getPerformance());
                }
            }
        } catch (IOException | JSONException e) {
            // Any IO, JSON or CDK failure aborts the tool as an unchecked exception.
            throw new RuntimeException(e);
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Computes |A∩B| / |A∪B| by merging two ascending arrays, for example [1,3,5] and [3,5,7] give
     * intersection 2 and union 4, so 0.5; two empty arrays give 0/0, which is NaN.
     */
    private double tanimoto(short[] as, short[] bs) {
        int a=0,b=0, intersection=0;
        while (a < as.length && b < bs.length) {
            if (as[a] == bs[b]) {
                ++intersection;
                ++a;
                ++b;
            } else if (as[a]>bs[b]) ++b;
            else ++a;
        }
        int union = as.length + bs.length - intersection;
        return (double)intersection/(double)union;
    }


    @Override
    public String getName() {
        return "train-custom";
    }

    @Override
    public String getDescription() {
        return "train svms to predict fingerprints";
    }

}
