/*
 * Mines SMARTS substructure patterns that occur in many of the configured compounds, then scores
 * them as trainable fingerprint properties. run picks one of three passes from its flags. The
 * mining pass rewrites SMILES from biosmiles.csv and writes frequent patterns to
 * found_smiles2.csv. The "--f" pass follows that file as it grows, marks each compound by whether
 * its structure matches, trains with cross-validation and logs performance. The "-d" pass ranks
 * scored candidates, rejects any whose compound set overlaps existing fingerprint properties by
 * Tanimoto, retrains, and writes accepted ones to DECISION.csv. Compounds are grouped by 2D InChI
 * key, so one structure match marks every compound with that key.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ExtendedConnectivityProperty;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MolecularProperty;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.SubstructureProperty;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.TrainResult;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.gui.FasterSmartsQueryTool;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.matchers.smarts.SmartsMatchers;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class FindNewFingerprints implements CliTool {

    /**
     * Shared SMARTS matcher, assigned in run and in parseMolecules. testF only calls setSmarts on
     * it for each pattern, so parseMolecules must run before testF's pattern loop.
     */
    protected FasterSmartsQueryTool query;
    /**
     * While true, overlap with ECFP properties is only printed and written to DECISION.csv, and
     * never counts toward the 0.35 Jaccard rejection in tryIfNewAndGood.
     */
    private static boolean IGNORE_ECFP = true;

    /**
     * "--f" is checked before "-d", so it wins when both are given; any other invocation runs the
     * mining pass below.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        if (config.hasArg("--f")) {
            try {
                testF(config);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return;
        }
        if (config.hasArg("-d")) {
            try {
                findGoodFingerprints(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        System.out.println("New version, yeah!");

        // Keying by 2D InChI key keeps one molecule per distinct skeleton, so the counts in match
        // are counts of distinct structures, not of compounds.
        HashMap<String, String> inchis = new HashMap<>();
        for (Compound c : config.getCompounds()) {
            inchis.put(c.getInchi().key2D(), c.getInchi().in2D);
        }
        List<IAtomContainer> molecules = new ArrayList<>();
        for (String inchi : inchis.values()) {
            try {
                // A structure that fails conversion is printed and left out of every later count.
                molecules.add(InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, SilentChemObjectBuilder.getInstance()).getAtomContainer());
            } catch (CDKException e) {
                e.printStackTrace();
            }
        }
        // The result of this warm-up match is discarded; the loop's lasting effect is
        // SmartsMatchers.prepare, which readies each molecule for the SMARTS matches that follow.
        query = new FasterSmartsQueryTool(
            "c[#6;R3]",SilentChemObjectBuilder.getInstance()
        );
        for (IAtomContainer c : molecules) {
            SmartsMatchers.prepare(c, true);
            try {
                query.matches(c);
            } catch (CDKException e) {
                e.printStackTrace();
            }
        }
        System.out.println("INITIALIZATION DONE xxx");
        try (PrintStream output = new PrintStream("found_smiles2.csv")) {
            // Each line must hold at least two tab-separated columns, SMILES then name; pts[1] is
            // read unconditionally, and a "\N" name becomes empty.
            for (String line : Files.readAllLines(new File("biosmiles.csv").toPath())) {
                final String[] pts = line.split("\t");
                if (pts[1].equals("\\N")) pts[1] = "";
                if (REMOVE.matcher(pts[0]).find()) continue; // skip smiles with unsupported elements or charges
                pts[0] = makeAromatic(pts[0]);
                // Only the variant with every "=" turned into "~" is matched here, at level 1 with
                // the "_genBonds" suffix. Flushing after every line lets a testF run, which
                // re-reads found_smiles2.csv, see results while this pass is still going.
                match(query, molecules, output, pts[0].replaceAll("=", "~"), pts[0], pts[1] + "_genBonds", 1);

                output.flush();
            }
        }
    }

    /**
     * Runs two chains of ever more generic rewrites of one SMILES, each step feeding the next. The
     * plain chain (levels 2 to 5) generalises outer bonds, then outer atoms, then remaining double
     * bonds. The ring chain (levels 0 to 3) first marks chain atoms as non-ring through
     * makeRingInfo and then applies the same three steps. match keeps each variant only if it is
     * frequent enough.
     */
    private void processAllVariantsOf(FasterSmartsQueryTool query, List<IAtomContainer> molecules, PrintStream output, String origSmiles, String name) {
        String smiles;
        // PURE STRUCTURE MINING
        smiles = origSmiles;
        match(query, molecules, output, smiles, origSmiles, name, 2);

        smiles = makeOuterbondsGeneric(smiles);
        match(query, molecules, output, smiles, origSmiles, name + "_outBonds", 3);
        smiles = makeOuterAtomsGeneric(smiles);
        match(query, molecules, output, smiles, origSmiles, name + "_outBondsAndAtoms", 4);
        match(query, molecules, output, makeBondsGeneric(smiles), origSmiles, name + "_mostGeneric", 5);

        // RING INFORMATION
        smiles = makeRingInfo(origSmiles);
        match(query, molecules, output, smiles, origSmiles, name + "_ring", 0);
        smiles = makeOuterbondsGeneric(smiles);
        match(query, molecules, output, smiles, origSmiles, name + "_ringOutBonds", 1);
        smiles = makeOuterAtomsGeneric(smiles);
        match(query, molecules, output, smiles, origSmiles, name + "_ringOutBondsAndAtoms", 2);
        match(query, molecules, output, makeBondsGeneric(smiles), origSmiles, name + "_ringMostGeneric", 3);
    }

    /**
     * Parses the SMILES, assigns atom types, applies CDK's legacy aromaticity model and emits
     * canonical isomeric SMILES in aromatic form. On any CDK failure it prints the error and
     * returns the input unchanged, so callers always get a string.
     */
    public static String makeAromatic(String smiles) {
        try {
            final IAtomContainer mol = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
            Aromaticity.cdkLegacy().apply(mol);
            return SmilesGenerator.absolute().aromatic().create(mol);
        } catch (InvalidSmilesException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        }
        return smiles;
    }

    /**
     * Replaces terminal atoms with "[!#1]", any atom that is not hydrogen. Example "CC(=O)C"
     * tokenises to C,C,(,=,O,),C. The first C is terminal because no ring digit follows it. The
     * second C is followed by "(" and stays. The O closes a branch followed by C and becomes
     * generic. The last C becomes generic too, giving "[!#1]C(=[!#1])[!#1]".
     */
    private static String makeOuterAtomsGeneric(String smiles) {
        final String[] tokens = tokenizeSmiles(smiles).toArray(new String[0]);
        StringBuilder buffer = new StringBuilder();
        int offset = 0;
        // The first atom counts as terminal unless a ring-closure digit follows it. tokens[1] is
        // read here, so the input must tokenise into at least two tokens.
        if (tokens.length > 0 && !Character.isDigit(tokens[1].charAt(0))) {
            buffer.append("[!#1]");
        } else {
            buffer.append(tokens[0]);
        }
        for (offset = 1; offset < tokens.length; ++offset) {
            // Bonds, parentheses, digits and gap tokens such as "~" are copied unchanged. An atom
            // stays only if it is not last and is either not followed by ")" or followed by ")"
            // and then a ring digit.
            if (isAtom(tokens[offset])) {
                // is this outer atom?
                if (offset < tokens.length - 1 && (tokens[offset + 1].charAt(0) != ')' || Character.isDigit(tokens[offset + 2].charAt(0)))) {
                    buffer.append(tokens[offset]);
                } else {
                    buffer.append("[!#1]");
                }
            } else {
                buffer.append(tokens[offset]);
            }
        }
        return buffer.toString();
    }

    /**
     * A token is an atom when it starts with a letter or with "["; a gap token such as "~" or "["
     * alone still counts by its first character.
     */
    private static boolean isAtom(String token) {
        if (Character.isAlphabetic(token.charAt(0)) && !Character.isDigit(token.charAt(0))) return true;
        return token.charAt(0) == '[';
    }

    /**
     * Marks chain atoms with "!R", so they may only match atoms in no ring. Example "CCO": the
     * first C is copied as is. The middle C lies in no open ring and is followed by the atom O, so
     * it becomes "[C;!R]". O is last and stays, giving "C[C;!R]O".
     */
    private static String makeRingInfo(String smiles) {
        final String[] tokens = tokenizeSmiles(smiles).toArray(new String[0]);
        StringBuilder buffer = new StringBuilder();
        buffer.append(tokens[0]);
        List<Integer> ringStack = new ArrayList<>();
        for (int offset = 1; offset < tokens.length; ++offset) {
            if (Character.isDigit(tokens[offset].charAt(0))) {
                Integer i = Integer.parseInt(tokens[offset]);
                // i is boxed, so remove(Object) deletes that ring number rather than the element
                // at position i. A digit opens a ring on its first occurrence and closes it on the
                // next.
                if (ringStack.contains(i)) ringStack.remove(i);
                else ringStack.add(i);
                buffer.append(tokens[offset]);
            } else {
                // Only unbracketed atoms outside every open ring that are directly followed by
                // another atom token are annotated. Bracket atoms already carry a query, and atoms
                // followed by a bond, parenthesis, digit or the end are copied.
                if (ringStack.isEmpty() && isAtom(tokens[offset]) && tokens[offset].charAt(0) != '[') {
                    // EVALUATE RING INFO USING THE ATOM INFO
                    // this one has no ring info
                    // does it have another atom as neighbour?
                    if (offset < tokens.length-1 && isAtom(tokens[offset+1])) {
                        // build "inner bond"!
                        buffer.append("["+tokens[offset]+";!R]");
                    } else {
                        // ignore outer atoms
                        buffer.append(tokens[offset]);
                    }
                }
                else buffer.append(tokens[offset]);
            }
        }
        return buffer.toString();
    }

    /**
     * Same walk as makeRingInfo, but the annotation excludes only atoms whose smallest ring has 3
     * to 7 members, so atoms of larger rings can still match. "CCO" becomes
     * "C[C;!r3&!r4&!r5&!r6&!r7]O".
     */
    private static String makeRingInfo2(String smiles) {
        final String[] tokens = tokenizeSmiles(smiles).toArray(new String[0]);
        StringBuilder buffer = new StringBuilder();
        buffer.append(tokens[0]);
        List<Integer> ringStack = new ArrayList<>();
        for (int offset = 1; offset < tokens.length; ++offset) {
            if (Character.isDigit(tokens[offset].charAt(0))) {
                Integer i = Integer.parseInt(tokens[offset]);
                if (ringStack.contains(i)) ringStack.remove(i);
                else ringStack.add(i);
                buffer.append(tokens[offset]);
            } else {
                if (ringStack.isEmpty() && isAtom(tokens[offset]) && tokens[offset].charAt(0) != '[') {
                    // EVALUATE RING INFO USING THE ATOM INFO
                    // this one has no ring info
                    // does it have another atom as neighbour?
                    if (offset < tokens.length-1 && isAtom(tokens[offset+1])) {
                        // build "inner bond"!
                        buffer.append("["+tokens[offset]+";!r3&!r4&!r5&!r6&!r7]");
                    } else {
                        // ignore outer atoms
                        buffer.append(tokens[offset]);
                    }
                }
                else buffer.append(tokens[offset]);
            }
        }
        return buffer.toString();
    }

    /**
     * "~" is the SMARTS any-bond; single and triple bond symbols are left as they are.
     */
    private String makeBondsGeneric(String smiles) {
        return smiles.replace("=", "~");
    }

    /**
     * Searched as raw substrings of the SMILES. "+" and "-" catch charges, and "-" also catches
     * any explicit single-bond symbol, so such lines are skipped too.
     */
    final static Pattern REMOVE = Pattern.compile(
            "Si|As|Se|Te|Ce|Co|Cr|Cs|Cu|Ge|Li|Mo|Na|Nd|Pd|Rb|Re|Sm|Th|Tl|Xe|Ag|Au|\\+|-");
    /**
     * Alternatives are tried in order, so "Cl" and "Br" beat the single-letter rule. A bracket
     * atom is matched only when it encloses exactly one character. "~", "%", "@" and similar
     * symbols match nothing and fall through as gap text.
     */
    final static Pattern TOKENIZE = Pattern.compile("[-=#]|\\(|\\)|\\[[^\\]]\\]|Cl|Br|[A-Za-z]|\\d");

    /**
     * Tokenize a SMARTS string.
     *
     * @param smarts the smarts
     * @return a list of tokens
     */
    public static List<String> tokenizeSmiles(String smarts) {
        ArrayList<String> tokens = new ArrayList<>();
        int offset = 0;
        Matcher m = TOKENIZE.matcher(smarts);
        // find(offset) restarts the search at offset each time. Text between two matches, and
        // after the last one, becomes a token of its own, so no character is lost. For example,
        // "C~C(=O)" yields C, ~, C, (, =, O, ).
        while (m.find(offset)) {
            int o = m.start();
            if (o > offset) {
                tokens.add(smarts.substring(offset, o));
                offset = o;
            }
            int l = m.end();
            tokens.add(smarts.substring(offset, l));
            offset = l;
        }
        if (offset < smarts.length())
            tokens.add(smarts.substring(offset, smarts.length()));
        return tokens;
    }

    /**
     * Prints the fixed SMILES, then its outer-bond, outer-atom, combined and ring-annotated
     * rewrites, each after a blank line.
     */
    public static void main(String[] args) {
        String smarts = "CC1=CCCC(C)(C)C1C=CC(=O)C";
        System.out.println("CC1=CCCC(C)(C)C1C=CC(=O)C");
        System.out.println("\n" + makeOuterbondsGeneric ("CC1=CCCC(C)(C)C1C=CC(=O)C"));
        System.out.println("\n" + makeOuterAtomsGeneric ("CC1=CCCC(C)(C)C1C=CC(=O)C"));
        System.out.println("\n" + makeOuterAtomsGeneric(makeOuterbondsGeneric("CC1=CCCC(C)(C)C1C=CC(=O)C")));
        System.out.println("\n" + makeOuterAtomsGeneric(makeOuterbondsGeneric(makeRingInfo("CC1=CCCC(C)(C)C1C=CC(=O)C"))));
    }

    /**
     * Turns bonds that lead to terminal atoms into "~", including implied single bonds. Example
     * "CC(=O)C": after the first C a "~" is inserted. The "=" opening a branch whose closing ")"
     * is two tokens ahead becomes "~". The last C, reached without a bond, gets "~" before it,
     * giving "C~C(~O)~C".
     */
    private static String makeOuterbondsGeneric(String smiles) {
        String[] tokens = tokenizeSmiles(smiles).toArray(new String[0]);
        StringBuilder buffer = new StringBuilder();
        int offset = 0;
        // The bond leaving the first atom is outer unless the first atom opens a ring. An explicit
        // bond right after it, or right after an opening "(", is skipped and replaced by the "~"
        // appended here. tokens[1] is read, so at least two tokens are expected.
        if (tokens.length > 0 && !Character.isDigit(tokens[1].charAt(0))) {
            buffer.append(tokens[0]);
            offset = 1;
            if (isBond(tokens[1])) {
                buffer.append('~');
                offset = 2;
            } else if (tokens[1].charAt(0) == '(') {
                buffer.append(tokens[1]);
                buffer.append('~');
                if (isBond(tokens[2])) {
                    offset = 3;
                } else offset = 2;
            } else {
                buffer.append('~');
            }
        } else {
            buffer.append(tokens[0]);
            offset = 1;
        }

        for (; offset < tokens.length; ++offset) {
            if (isBond(tokens[offset])) {
                // A bond at a branch start becomes "~" only when the branch is a single atom, i.e.
                // ")" sits two tokens ahead.
                if (tokens[offset - 1].charAt(0) == '(') {
                    if (tokens.length > offset+2 && tokens[offset+2].charAt(0) == ')') buffer.append('~');
                    else buffer.append(tokens[offset]);
                } else {
                    // we have an open ring bond
                    // this occurs if the ring is terminated by a bond < '-' (next char) >
                    if ( offset == tokens.length - 3 && !Character.isDigit(tokens[tokens.length - 1].charAt(0)) || offset == tokens.length - 2) {
                        buffer.append('~');
                    } else {
                        buffer.append(tokens[offset]);
                    }
                }
            } else if (isAtom(tokens[offset]) && !isBond(tokens[offset-1])) {
                if (offset >= tokens.length -1) {
                    buffer.append('~');
                    buffer.append(tokens[offset]);
                } else if (tokens[offset + 1].charAt(0) == ')' && !Character.isDigit(tokens[offset + 2].charAt(0))) {
                    // then this atom is an outer atom and its preceeding bond is outer too!
                    buffer.append('~');
                    buffer.append(tokens[offset]);
                } else {
                    buffer.append(tokens[offset]);
                }
            } else {
                buffer.append(tokens[offset]);
            }
        }
        return buffer.toString();
    }

    /**
     * Only "-", "=" and "#" count as bonds; "~" is not one here.
     */
    private static boolean isBond(String token) {
        return token.charAt(0) == '-' || token.charAt(0) == '=' || token.charAt(0) == '#';
    }

    /**
     * Compiles the pattern into the shared query, counts matching distinct structures and writes
     * "pattern, count, name, level" tab-separated to output and stdout when the count reaches 25.
     */
    private void match(FasterSmartsQueryTool query, List<IAtomContainer> molecules, PrintStream output, String smiles, String origSmiles, String name, int genericLevel) {
        try {
            int count = 0;
            try {
                query.setSmarts(smiles);
            } catch (Throwable e) {
                System.err.println("ERROR FOR: '" + smiles + "' COMING FROM '" + origSmiles + "' NAMED " + name);
                return;
            }
            for (IAtomContainer c : molecules) {
                if (query.matches(c)) ++count;
            }
            if (count >= 25) {
                final String line = smiles + "\t" + count + "\t" + name + "\t" + genericLevel;
                output.println(line);
                System.out.println(line);
            }
        } catch (CDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scores every candidate from found_smiles2.csv that has a count of at least 50. Each compound
     * is labelled positive when its structure matches, and the one-column labels are trained with
     * 5-fold sequential cross-validation. Performance and chosen C are written to
     * smiles_with_performance2.csv.
     */
    public void testF(Configuration config) throws IOException, JSONException {
        List<Compound> compounds = config.getCompounds();
        HashMap<String, TIntArrayList> structures = new HashMap<>();
        InChI[] inchis = new InChI[compounds.size()];
        for (int i=0; i < compounds.size(); ++i) {
            Compound c = compounds.get(i);
            inchis[i] = c.getInchi();
            // initialize structure - hit cache
            structures.putIfAbsent(c.getInchi().key2D(), new TIntArrayList());
            structures.get(c.getInchi().key2D()).add(i);
        }
        // parseMolecules also assigns the query field that setSmarts is called on in the loop
        // below.
        final HashMap<String,IAtomContainer> molecules = parseMolecules(inchis);
        final double[][] matrix = new KernelToNumpyConverter().readFromFile(config.getMKL());
        // Single label column, passed once to the Train constructor and rewritten in place for
        // every pattern before startTraining.
        final boolean[][] fpMatrix = new boolean[compounds.size()][1];
        // Before the Train is built, the first min(100, n) rows are set positive; each pattern
        // clears them again before labelling.
        for (int i=0; i < Math.min(100, fpMatrix.length); ++i) fpMatrix[i][0] = true;
        final Train train = new Train(inchis, fpMatrix, matrix);
        train.setCSelections(config.getCSelection());
        train.sequentialCrossvalidation(5);
        HashSet<String> knownSmiles = new HashSet<>();
        int linecount = -1;
        List<String> fingerprints = new ArrayList<>();
        try (PrintStream out = new PrintStream("smiles_with_performance2.csv")) {
        out.println("smiles\tcount\tname\tlevel\tmcc\tf1\trecall\tprecision\ttp\tfp\ttn\tfn\tc");
        // re-read the candidate file whenever all known lines are processed
        while (++linecount<fingerprints.size() || (fingerprints = Files.readAllLines(new File("found_smiles2.csv").toPath())).size()>linecount) {
            String[] tb = fingerprints.get(linecount).split("\t");
            String smartsPattern = tb[0];
            String count = tb[1];
            final String name = tb[2];
            final String level = tb[3];
            // A pattern already scored is skipped, even if it appears again with another name or
            // level.
            if (knownSmiles.contains(smartsPattern)) continue;
            if (Integer.parseInt(count)<50) continue; // ignore tiny fps
            knownSmiles.add(smartsPattern);
            for (int i = 0; i < fpMatrix.length; ++i) fpMatrix[i][0] = false;
            try {
                query.setSmarts(smartsPattern);
            } catch (Throwable e) {
                // we have made an invalid smarts
                e.printStackTrace();
                continue;
            }
            for (Map.Entry<String, IAtomContainer> mol : molecules.entrySet()) {
                try {
                    // Every compound row sharing the matched structure's 2D key is set positive.
                    if (query.matches(mol.getValue())) structures.get(mol.getKey()).forEach(new TIntProcedure() {
                        @Override
                        public boolean execute(int value) {
                            fpMatrix[value][0] = true;
                            return true;
                        }
                    });
                } catch (CDKException e) {
                    e.printStackTrace();
                }
            }
            TrainResult result = train.startTraining();
            PredictionPerformance p = result.predictors[0].getPerformance();
            ParameterC c = result.parameterCs[0];
            // Column order follows the header printed above; TP, FP, TN and FN are printed with
            // one decimal.
            out.printf(
                    "%s\t%s\t%s\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.1f\t%.1f\t%.1f\t%.1f\t%f\n",
                    smartsPattern, count, name, level, p.getMcc(), p.getF(), p.getRecall(), p.getPrecision(), p.getTp(), p.getFp(), p.getTn(), p.getFn(), c.value
            );
            out.flush();
            System.out.printf(
                    "%s\t%s\t%s\t%s\t%.3f\t%.3f\t%.3f\t%.3f\t%.1f\t%.1f\t%.1f\t%.1f\t%f\n",
                    smartsPattern, count, name, level, p.getMcc(), p.getF(), p.getRecall(), p.getPrecision(), p.getTp(), p.getFp(), p.getTn(), p.getFn(), c.value
            );
        }
        out.close();
        }
    }

    /**
     * Combines both performance files into candidates, sorted by recall, and keeps those with
     * recall above 0.5. Ring-annotated or plain patterns are rewritten into ring-size form and
     * passed to tryIfNewAndGood. Accepted ones join the existing fingerprint list, so later
     * candidates must also differ from them.
     */
    private void findGoodFingerprints(Configuration config) throws IOException, JSONException {
        System.out.println("Find good fingerprints, yeah!");
        List<Compound> compounds = config.getCompounds();
        HashMap<String, TIntArrayList> structures = new HashMap<>();
        InChI[] inchis = new InChI[compounds.size()];
        for (int i=0; i < compounds.size(); ++i) {
            Compound c = compounds.get(i);
            inchis[i] = c.getInchi();
            // initialize structure - hit cache
            structures.putIfAbsent(c.getInchi().key2D(), new TIntArrayList());
            structures.get(c.getInchi().key2D()).add(i);
        }

        final HashMap<String,IAtomContainer> molecules = parseMolecules(inchis);
        final double[][] matrix = new KernelToNumpyConverter().readFromFile(config.getMKL());
        final boolean[][] fpMatrix = new boolean[compounds.size()][1];
        for (int i=0; i < Math.min(100, fpMatrix.length); ++i) fpMatrix[i][0] = true;

        // Holds accepted patterns with "~" removed; a candidate equal to one of them, as is, with
        // "~" turned into "=" or with "~" removed, is skipped.
        HashSet<String> obviousBoring = new HashSet<>();

        Train train = new Train(inchis, fpMatrix, matrix);
        train.setCSelections(config.getCSelection());
        train.sequentialCrossvalidation(5);

        System.out.println("Molecules read");
        // One MP per allowed fingerprint index, holding the sorted rows of compounds that have
        // that bit set.
        List<MP> mps = getExistingFingerprints(config, compounds);
        List<MP> ecfpFingerprints = new ArrayList<>();
        {
            Iterator<MP> iter = mps.iterator();
            while (iter.hasNext()) {
                MP m = iter.next();
                // ECFP properties are moved to their own list and are only compared when
                // IGNORE_ECFP is false.
                if (m.property instanceof ExtendedConnectivityProperty) {
                    ecfpFingerprints.add(m);
                    iter.remove();
                }
            }
        }
        List<MPCandidate> mpCandidates = new ArrayList<>();


        System.out.println("Fingerprints evaluated");
        try (PrintStream FOUND = new PrintStream("DECISION.csv")) {
        FOUND.println("smarts\tname\tjaccard\tecfpJaccard\tcount\tmcc\tf1\trecall\tprecision\taccuracy\ttp\tfp\ttn\tfn");
        {
            // Column indices follow testF's header: 0 pattern, 2 name, 5 f1, 6 recall. Row 0 is
            // the header, and rows that fail to parse are printed and skipped.
            String[][] tab = FileUtils.readTable(new File("smiles_with_performance.csv"));
            for (int i = 1; i < tab.length; ++i) {
                try {
                    mpCandidates.add(new MPCandidate(tab[i][0], tab[i][2], Double.parseDouble(tab[i][6]), Double.parseDouble(tab[i][5])));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        {
            String[][] tab = FileUtils.readTable(new File("smiles_with_performance2.csv"));
            for (int i = 1; i < tab.length; ++i) {
                try {
                    mpCandidates.add(new MPCandidate(tab[i][0], tab[i][2], Double.parseDouble(tab[i][6]), Double.parseDouble(tab[i][5])));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // Highest recall first; since accepted patterns are added to the comparison list, a
        // high-recall pattern wins over a later overlapping one.
        mpCandidates.sort(new Comparator<MPCandidate>() {
            @Override
            public int compare(MPCandidate o1, MPCandidate o2) {
                return Double.compare(o2.recall, o1.recall);
            }
        });

        // Same key-to-rows grouping as structures, turned into plain arrays for getMP.
        HashMap<String, TIntArrayList> structureIndizesX = new HashMap<>();
        for (int k = 0; k < compounds.size(); ++k) {
            String key = compounds.get(k).getInchi().key2D();
            if (!structureIndizesX.containsKey(key)) structureIndizesX.put(key, new TIntArrayList());
            structureIndizesX.get(key).add(k);
        }
        HashMap<String, int[]> structureIndizes = new HashMap<>(structureIndizesX.size());
        for (Map.Entry<String, TIntArrayList> entry : structureIndizesX.entrySet()) {
            structureIndizes.put(entry.getKey(), entry.getValue().toArray());
        }

        List<MP> newMps = new ArrayList<>();
        for (MPCandidate c : mpCandidates) {
            // Removing every "~" and "C" leaves nothing for pure aliphatic-carbon patterns, so
            // these are skipped; for example, "C~C~C" becomes empty but "CC(=O)" leaves "(=O)".
            if (c.smiles.replaceAll("[~C]", "").isEmpty() || obviousBoring.contains(c.smiles) || obviousBoring.contains(c.smiles.replaceAll("~", "=")) || obviousBoring.contains(c.smiles.replaceAll("~", ""))) {
                System.out.println("ignore " + c.smiles + " cause its boring!");
                continue;
            }
            if (c.recall > 0.5) {
                // transform ring props
                if (c.smiles.contains("!R")) {
                    c.smiles = transformRingProp(c.smiles);
                    if (tryIfNewAndGood(newMps, c, mps, ecfpFingerprints, molecules, structureIndizes, fpMatrix, train, FOUND))
                        obviousBoring.add(c.smiles.replaceAll("~", ""));
                } else if (!c.smiles.contains("[")) {
                    String orig = c.smiles;
                    // Plain patterns are tried first with ring-size annotations; only if that
                    // version is rejected is the original pattern tried.
                    c.smiles = makeRingInfo2(c.smiles);
                    if (tryIfNewAndGood(newMps, c, mps, ecfpFingerprints, molecules, structureIndizes, fpMatrix, train, FOUND))
                        obviousBoring.add(c.smiles.replaceAll("~", ""));
                    else {
                        c.smiles = orig;
                        if (tryIfNewAndGood(newMps, c, mps, ecfpFingerprints, molecules, structureIndizes, fpMatrix, train, FOUND))
                            obviousBoring.add(c.smiles.replaceAll("~", ""));
                    }
                }
            }
        }
        }
    }

    /**
     * Compiles the candidate with a fresh matcher and collects the rows of every compound whose
     * structure matches. A CDKException while matching, or any failure while compiling, returns
     * null.
     */
    private MP getMP(MPCandidate candidate, List<MP> existingFingerprints, HashMap<String,IAtomContainer> molecules, HashMap<String, int[]> indizes) {
        try {
            FasterSmartsQueryTool tools = new FasterSmartsQueryTool(
                    candidate.smiles, SilentChemObjectBuilder.getInstance()
            );
            TIntArrayList xs = new TIntArrayList();
            for (Map.Entry<String, IAtomContainer> m : molecules.entrySet()) {
                try {
                    if (tools.matches(m.getValue())) xs.addAll(indizes.get(m.getKey()));
                } catch (CDKException e) {
                    e.printStackTrace();
                    return null; // abort
                }
            }
            return new MP(candidate.smiles, candidate.name, xs.toArray());
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts a mined pattern when it covers at least 75 compounds, has a maximum Tanimoto below
     * 0.35 against the compared fingerprints, and trains to at least 50 true positives with recall
     * and F of at least 0.6. Accepted patterns are logged to DECISION.csv.
     */
    private boolean tryIfNewAndGood(List<MP> newMps, MPCandidate candidate, List<MP> existingFingerprints, List<MP> ecfpFingerprints, HashMap<String, IAtomContainer> molecules, HashMap<String, int[]> indizes, boolean[][] fpMatrix, Train train, PrintStream FOUND) {
        System.out.println("try " + candidate.smiles + " with recall = " + candidate.recall);
        MP mp = getMP(candidate, existingFingerprints, molecules, indizes);
        if (mp==null) return false;
        if ( mp.indizes.length < 75 ) return false; // IGNORE SMALL FPS
        double jacc = maxJaccard(mp.indizes, existingFingerprints, 1);
        double v = maxJaccard(mp.indizes, ecfpFingerprints,1);
        if (!IGNORE_ECFP) {
            jacc = Math.max(jacc, v);
        }
        //jacc = the max jaccard of all other fingerprints
        if (candidate.smiles.equals("c1ccc(cc1)Cl")) {
            System.out.println("=O");
            System.out.println(maxJaccard(mp.indizes, existingFingerprints, 1));
        }
        if (jacc >= 0.35) {
            System.out.println("Break due to jaccard >= " + jacc);
            return false;
        }
        PredictionPerformance performance = trainPerformance(mp, fpMatrix, train);
        mp.performance = performance;
        if (performance.getTp()>=50 && performance.getRecall()>=0.6 && performance.getF()>=0.6) {
            newMps.add(mp);
            // existingFingerprints is findGoodFingerprints' mps list, so each later candidate is
            // also compared against this accepted pattern.
            existingFingerprints.add(mp);
            System.out.println("USE " + mp.property.toString() + " WITH " + mp.performance.toString() + " AND JACCARD = " + jacc + " FOR ECFP IT IS = " + v);
            // The casts hold because getMP builds every MP through the String constructor, which
            // wraps a SubstructureProperty.
            FOUND.printf("%s\t%s\t%f\t%f\t%d\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%f\t%f\n",
                    ((SubstructureProperty)mp.property).getSmarts(), ((SubstructureProperty)mp.property).getDescription(), jacc, v,
                    mp.indizes.length, mp.performance.getMcc(), mp.performance.getF(),
                    mp.performance.getRecall(), mp.performance.getPrecision(), mp.performance.getAccuracy(),
                    mp.performance.getTp(), mp.performance.getFp(),
                    mp.performance.getTn(), mp.performance.getFn());
            FOUND.flush();
            return true;
        } else {
            System.out.println("IGNORE " + mp.property.toString() + " WITH " + mp.performance.toString() + " AND JACCARD = " + jacc + " AND ECFP = " + v);
        }
        return false;
    }

    /**
     * Clears the shared label column, marks the pattern's rows positive and returns the first
     * predictor's cross-validated performance.
     */
    private PredictionPerformance trainPerformance(MP mp, boolean[][] fpMatrix, Train train) {
        for (int i=0; i < fpMatrix.length; ++i) fpMatrix[i][0] = false;
        for (int index : mp.indizes) {
            fpMatrix[index][0] = true;
        }
        TrainResult result = train.startTraining();
        PredictionPerformance p = result.predictors[0].getPerformance();
        return p;
    }

    /**
     * "[C;!R]" becomes "[C;!r3&!r4&!r5&!r6&!r7]", so only atoms of rings with 3 to 7 members are
     * excluded.
     */
    private String transformRingProp(String smiles) {
        return smiles.replace("!R]","!r3&!r4&!r5&!r6&!r7]");
    }

    /**
     * Inverts per-compound fingerprints into per-property compound lists over the masked version's
     * allowed indices.
     */
    private List<MP> getExistingFingerprints(Configuration config, List<Compound> compounds) {
        HashMap<Integer, TIntArrayList> allFingerprints = new HashMap<>();
        final MaskedFingerprintVersion v = config.getMaskedFingerprintVersion();
        for (int index : v.allowedIndizes()) allFingerprints.put(index, new TIntArrayList());
        for (int k=0; k < compounds.size(); ++k) {
            Compound c = compounds.get(k);
            try {
                // An IOException for one compound is printed, and that compound then counts under
                // no property.
                for (FPIter f : v.mask(config.getFingerprint(c)).presentFingerprints()) {
                    allFingerprints.get(f.getIndex()).add(k);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ArrayList<MP> all = new ArrayList<>(allFingerprints.size());
        for (Map.Entry<Integer, TIntArrayList> mp : allFingerprints.entrySet()) {
            all.add(new MP(v.getMolecularProperty(mp.getKey()), mp.getKey().intValue(), mp.getValue().toArray()));
        }
        // HashMap order is unspecified; sorting by absolute index fixes the order.
        Collections.sort(all, new Comparator<MP>() {
            @Override
            public int compare(MP o1, MP o2) {
                return Integer.compare(o1.absoluteIndex, o2.absoluteIndex);
            }
        });
        return all;
    }

    /**
     * smiles is mutable because findGoodFingerprints rewrites it into ring-size form before
     * evaluation.
     */
    private static class MPCandidate {
        private String smiles;
        private String name;
        private double recall;
        private double f1;

        public MPCandidate(String smiles, String name, double recall, double f1) {
            this.smiles = smiles;
            this.name = name;
            this.recall = recall;
            this.f1 = f1;
        }
    }

    /**
     * Mined patterns get absoluteIndex -1; properties from the fingerprint version keep their real
     * index.
     */
    private static class MP {
        private MolecularProperty property;
        private int absoluteIndex;
        private final int[] indizes;

        private PredictionPerformance performance;
        public MP(String property, String name, int[] indizes) {
            this(new SubstructureProperty(property, name), -1, indizes);
        }
        public MP(MolecularProperty property, int absoluteIndex, int[] indizes) {
            this.property =property;
            this.absoluteIndex = absoluteIndex;
            this.indizes = indizes;
            // The array is sorted in place; tanimoto's merge walk relies on ascending order.
            Arrays.sort(indizes);
        }
    }

    private double maxJaccard(int[] indizes, List<MP> existingFingerprints) {
        return maxJaccard(indizes, existingFingerprints, 1);
    }

    /**
     * Returns the highest Tanimoto against any listed property, stopping early once maximum is
     * reached; with maximum 1 it stops only on an identical set.
     */
    private double maxJaccard(int[] indizes, List<MP> existingFingerprints, double maximum) {
        double maxJaccard=0;
        for (MP f : existingFingerprints) {
            maxJaccard = Math.max(maxJaccard, tanimoto(f.indizes, indizes));
            if (maxJaccard>=maximum) return maxJaccard;
        }
        return maxJaccard;
    }

    /**
     * Merge walk over two ascending, duplicate-free arrays. For example, {1,3,5} and {3,5,7,9}
     * share 2, the union is 3+4-2=5, and the result is 0.4. Two empty arrays give 0/0, which is
     * NaN.
     */
    private double tanimoto(int[] as, int[] bs) {
        int a =0, b=0, intersection=0;
        while (a < as.length && b < bs.length) {
            if (as[a] == bs[b]) {
                ++intersection; ++a; ++b;
            } else if (as[a] > bs[b]) ++b;
            else ++a;
        }
        final int union = as.length + bs.length - intersection;

        return (double)intersection/(double)union;
    }

    /**
     * Builds one atom container per distinct 2D key from its 2D InChI; keys that fail conversion
     * are printed and left out. Each molecule is then prepared for SMARTS matching, and the query
     * field is reset to a fresh matcher.
     */
    private HashMap<String, IAtomContainer> parseMolecules(InChI[] inchis) {
        HashMap<String, IAtomContainer> molecules = new HashMap<>();
        {
            for (InChI inchi : inchis) {
                try {
                    if (molecules.get(inchi.key2D())==null)
                        molecules.put(inchi.key2D(),
                                InChIGeneratorFactory.getInstance().
                                getInChIToStructure(inchi.in2D, SilentChemObjectBuilder.getInstance())
                                        .getAtomContainer());
                } catch (CDKException e) {
                    e.printStackTrace();
                }
            }
            query = new FasterSmartsQueryTool(
                    "c[#6;R3]", SilentChemObjectBuilder.getInstance()
            );
            for (IAtomContainer c : molecules.values()) {
                SmartsMatchers.prepare(c, true);
                try {
                    query.matches(c);
                } catch (CDKException e) {
                    e.printStackTrace();
                }
            }
        }
        return molecules;
    }


    @Override
    public String getName() {
        return "findNewFps";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
