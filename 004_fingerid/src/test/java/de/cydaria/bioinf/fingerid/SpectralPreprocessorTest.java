/*
 * Feeds an [M+H]+ experiment with two MS2 spectra, together with its Sirius tree for a fixed
 * formula, into SpectralPreprocessor.preprocess. It then checks the precursor mass, the root
 * formula, fragment intensities scaled to a maximum of 1, and the merged, normalized spectrum.
 */
package de.cydaria.bioinf.fingerid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.sirius.Sirius;

import org.junit.jupiter.api.Test;

class SpectralPreprocessorTest {

    @Test
    void preprocessesSpectrumAndNeutralTreeOfAnIdentification() throws Exception {
        final MutableMs2Experiment exp = new MutableMs2Experiment();
        exp.setIonMass(195.0877);
        exp.setPrecursorIonType(PrecursorIonType.getPrecursorIonType("[M+H]+"));
        // Each row is one spectrum of alternating mass and intensity values. 138.0662 and 138.0663
        // end up as one peak, 250.1 lies above the precursor, and 83.0604 has intensity 2.
        final double[][] energies = {{138.0662, 1000, 110.0713, 300, 195.0877, 600, 250.1, 500}, {138.0663, 500, 69.0447, 150, 83.0604, 2}};
        for (double[] peaks : energies) {
            final MutableMs2Spectrum spec = new MutableMs2Spectrum();
            for (int i = 0; i < peaks.length; i += 2) spec.addPeak(new Peak(peaks[i], peaks[i + 1]));
            exp.getMs2Spectra().add(spec);
        }
        final Sirius sirius = new Sirius();
        final SpectralPreprocessor.Preprocessed p = SpectralPreprocessor.preprocess(sirius,
                sirius.compute(exp, MolecularFormula.parse("C8H10N4O2")), exp);
        assertEquals(195.0877, p.precursorMz, 1e-4);
        assertEquals(MolecularFormula.parse("C8H10N4O2"), p.tree.getRoot().getFormula());
        double maxFragment = 0;
        // The maximum runs over the Peak annotation of every fragment in the tree.
        for (Fragment f : p.tree) maxFragment = Math.max(maxFragment, p.tree.getFragmentAnnotationOrThrow(Peak.class).get(f).getIntensity());
        assertEquals(1d, maxFragment, 1e-9);
        // merged over both energies: 138 (1500 = base peak), 110, 195, 69; the peak above the precursor and the noise peak go
        assertEquals(4, p.spectrum.size());
        // The merged peaks come sorted by mass (69, 110, 138, 195), so the base peak sits at index
        // 2.
        assertEquals(138.0662, p.spectrum.getMzAt(2), 1e-3);
        assertEquals(1d, p.spectrum.getIntensityAt(2), 1e-9);
        // This is the precursor peak: 600 / 1500 = 0.4.
        assertEquals(0.4, p.spectrum.getIntensityAt(3), 1e-9);
    }
}
