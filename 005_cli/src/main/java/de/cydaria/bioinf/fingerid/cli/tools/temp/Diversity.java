/*
 * Estimates how specific structural features are within groups of compounds sharing a molecular
 * formula. Each command-line argument becomes one fingerprinter, either a bond-break environment
 * pattern or a SMARTS pattern. The training compounds decide which formulas are examined for each
 * feature. For each such formula, database structures with that formula are tested for the
 * feature. The median and mean of the matching fractions are printed per feature.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.gui.BondBreakFormulaEnvironmentFingerprinter;
import de.cydaria.bioinf.fingerid.gui.Fingerprinter;
import de.cydaria.bioinf.fingerid.gui.SmartsFingerprinter;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;

public class Diversity implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        String[] args = config.getArgs();
        // get fingerprinters

        Fingerprinter[] fps = new Fingerprinter[args.length];
        for (int arg=0; arg < args.length; arg++)  {
            // An argument containing "->" is split there, and its first two parts build a
            // bond-break environment fingerprinter. Any other argument is taken as a SMARTS
            // pattern.
            if (args[arg].contains("->")) {
                String[] parts = args[arg].split("->");
                fps[arg] = new BondBreakFormulaEnvironmentFingerprinter(parts[0], parts[1]);
            } else {
                fps[arg] = new SmartsFingerprinter(args[arg]);
            }
        }
        // One set per argument, so a formula shared by several matching training compounds is
        // examined only once for that feature.
        final HashSet<MolecularFormula>[] formulas = new HashSet[args.length];
        for (int arg=0; arg < args.length; arg++)
            formulas[arg] = new HashSet<>();
        // load training data
        try {
            for (Compound c : config.getCompounds()) {
                final InChI inchi = c.getInchi();
                final MolecularFormula f = inchi.extractFormula();
                // The structure is rebuilt from the 2D InChI. A CDK or IO failure here ends the
                // whole run through the outer catch blocks.
                IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi.in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                for (int arg=0; arg < args.length; ++arg)
                    if (fps[arg].matches(mol)) {
                        formulas[arg].add(f);
                    }
            }
            // for all formulas of training data, calculate the amount of compounds that have the given feature
            try (final ChemicalDatabase db = new ChemicalDatabase() ) {
                for (int arg=0; arg < args.length; ++arg) {
                    final TDoubleArrayList counts = new TDoubleArrayList();
                    for (MolecularFormula f : formulas[arg]) {
                        double count = 0d;
                        List<CompoundCandidate> candidates = db.lookupStructuresByFormula(f);
                        // Formulas with 10 or fewer candidates are skipped. Above 500, a random
                        // 500 are kept, so repeated runs can give slightly different fractions.
                        if (candidates.size()<=10) continue;
                        else if (candidates.size() > 500) {
                            Collections.shuffle(candidates);
                            candidates = candidates.subList(0, 500);
                        }
                        for (CompoundCandidate c : candidates) {
                            try {
                                IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(c.getInchi().in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                                if (fps[arg].matches(mol)) {
                                    count += 1d;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // For example, 120 matches among 500 sampled candidates add 0.24.
                        counts.add(count / (double) candidates.size());
                    }
                    counts.sort();
                    if (counts.isEmpty()) {
                        System.out.println(String.format(Locale.US, "Diversity of %s is: no data.", args[arg]));
                        continue;
                    }
                    // After sorting, element size/2 is used as the median, which is the upper
                    // middle value for an even count. Counts of [0.1, 0.3, 0.6, 0.8] print a
                    // median of 60.00 and an average of 45.00.
                    System.out.println(String.format(Locale.US,"Diversity of %s is: median = %.2f, average = %.2f.", args[arg], 100d * counts.get(counts.size()/2), 100d*counts.sum()/(double)counts.size()));

                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "div";
    }

    @Override
    public String getDescription() {
        return "calculates the median amount of compounds with same formula that have the given features";
    }
}
