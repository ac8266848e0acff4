/*
 * Exports each compound's fragmentation tree as a peak-list text file named after the compound, in
 * a "cfm-id" directory under the working directory. Each fragment becomes one line with its [M+H]+
 * m/z and an intensity scaled so the strongest annotated peak is 100. The same list is repeated
 * under the headers energy0, energy1 and energy2.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.AnnotatedPeak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class CfmGen implements CliTool {



    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        final File target = new File("cfm-id");
        if (!target.exists()) target.mkdir();


        try {
            for (Compound c : config.getCompounds()) {
                final FTree tree = config.getCompoundTree(c);
                final FragmentAnnotation<AnnotatedPeak> peakAno = tree.getFragmentAnnotationOrThrow(AnnotatedPeak.class);
                final PrecursorIonType ionType = PrecursorIonType.getPrecursorIonType("[M+H]+");
                // Starting from a tiny positive value keeps the division below finite when no
                // fragment has a peak annotation.
                double scale = 1e-16;
                for (Fragment f : tree) {
                    if (peakAno.get(f)==null) continue;
                    scale = Math.max(scale, peakAno.get(f).getSumedIntensity());
                }
                try (final BufferedWriter bw = Files.newBufferedWriter(new File(target,c.getName() + ".txt").toPath(), config.getCharset())) {
                    // All three energy blocks receive identical peak lists.
                    for (int energy=0; energy <=2; ++energy) {
                        bw.write("energy" + energy);
                        bw.newLine();
                        for (Fragment f : tree) {
                            double intens;
                            // A fragment without an annotated peak gets 0.1. Others are scaled
                            // against the maximum, so a summed intensity of 500 against a maximum
                            // of 2000 gives 25.0.
                            if (peakAno.get(f)==null) intens = 0.1;
                            else intens = 100d*peakAno.get(f).getSumedIntensity()/scale;
                            // The fragment's neutral formula mass is converted with the fixed
                            // [M+H]+ type, whatever the compound's own ion type is.
                            bw.write(String.valueOf(ionType.neutralMassToPrecursorMass(f.getFormula().getMass())));
                            bw.write(" ");
                            bw.write(String.valueOf(intens));
                            bw.newLine();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A single write failure stops the export for all remaining compounds.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public String getName() {
        return "cfm-gen";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
