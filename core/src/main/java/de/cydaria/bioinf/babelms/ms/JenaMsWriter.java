/*
 * Serialises one Ms2Experiment as a text block. The block starts with a ">compound" line, then
 * ">key value" header fields and "#key value" lines from the experiment's Map annotation, then a
 * blank line, then one block per spectrum. write drives everything: it emits header fields through
 * writeField and each spectrum through writeSpectrum. Every line ends with BufferedWriter.newLine,
 * so the line separator is the platform's. The writer is neither flushed nor closed, so the caller
 * owns it and can append further experiments.
 */
package de.cydaria.bioinf.babelms.ms;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Splash;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

/**
 * Writes an experiment in the .ms text format that {@link JenaMsParser} reads. Several
 * experiments can be written one after the other into the same file.
 */
public class JenaMsWriter {

    /**
     * Optional parts (formula, ionization, annotations) are written only when present, while
     * parentmass is always written, as String.valueOf of the ion mass. The header order is fixed:
     * compound, formula, parentmass, ionization, instrumentation, inchi, inchikey, smiles, splash,
     * then the # fields.
     */
    public void write(BufferedWriter writer, Ms2Experiment experiment) throws IOException {
        writer.write(">compound" + (experiment.getName() == null ? "" : " " + experiment.getName()));
        writer.newLine();
        if (experiment.getMolecularFormula() != null) writeField(writer, "formula", experiment.getMolecularFormula().toString());
        writeField(writer, "parentmass", String.valueOf(experiment.getIonMass()));
        if (experiment.getPrecursorIonType() != null) writeField(writer, "ionization", experiment.getPrecursorIonType().toString());
        final MsInstrumentation instrumentation = experiment.getAnnotation(MsInstrumentation.class);
        // Only an annotation of the Instrument type yields an instrumentation line, written as its
        // name(); any other MsInstrumentation is skipped.
        if (instrumentation instanceof MsInstrumentation.Instrument)
            writeField(writer, "instrumentation", ((MsInstrumentation.Instrument) instrumentation).name());
        final InChI inchi = experiment.getAnnotation(InChI.class);
        if (inchi != null) {
            if (inchi.in3D != null) writeField(writer, "inchi", inchi.in3D);
            if (inchi.key != null) writeField(writer, "inchikey", inchi.key);
        }
        final Smiles smiles = experiment.getAnnotation(Smiles.class);
        if (smiles != null) writeField(writer, "smiles", smiles.smiles);
        final Splash splash = experiment.getAnnotation(Splash.class);
        if (splash != null) writeField(writer, "splash", splash.getSplash());
        // Every entry of a Map annotation becomes a "#key value" line built from the toString of
        // key and value, in the map's iteration order.
        final Map<?, ?> fields = experiment.getAnnotation(Map.class);
        if (fields != null) {
            for (Map.Entry<?, ?> e : fields.entrySet()) {
                writer.write("#" + e.getKey() + " " + e.getValue());
                writer.newLine();
            }
        }
        // The blank line closes the header before the spectrum blocks.
        writer.newLine();
        for (SimpleSpectrum ms1 : experiment.getMs1Spectra()) writeSpectrum(writer, ">ms1", ms1);
        final SimpleSpectrum merged = experiment.getMergedMs1Spectrum();
        // The merged MS1 spectrum is skipped when it equals one of the MS1 spectra already
        // written, so it does not appear twice.
        if (merged != null && !experiment.getMs1Spectra().contains(merged)) writeSpectrum(writer, ">ms1merged", merged);
        for (Ms2Spectrum<Peak> ms2 : experiment.getMs2Spectra()) {
            final CollisionEnergy energy = ms2.getCollisionEnergy();
            // A missing energy or CollisionEnergy.none() gives a plain ">ms2" header; any other
            // energy is written through its toString after ">collision ".
            writeSpectrum(writer, energy == null || energy.equals(CollisionEnergy.none()) ? ">ms2" : ">collision " + energy, ms2);
        }
    }

    private static void writeField(BufferedWriter writer, String key, String value) throws IOException {
        writer.write(">" + key + " " + value);
        writer.newLine();
    }

    /**
     * Each block is the header line, one "mz intensity" line per peak in index order, and a
     * closing blank line; an empty spectrum gives only the header and the blank line.
     */
    private static void writeSpectrum(BufferedWriter writer, String header, Spectrum<?> spectrum) throws IOException {
        writer.write(header);
        writer.newLine();
        for (int i = 0; i < spectrum.size(); ++i) {
            writer.write(spectrum.getMzAt(i) + " " + spectrum.getIntensityAt(i));
            writer.newLine();
        }
        writer.newLine();
    }
}
