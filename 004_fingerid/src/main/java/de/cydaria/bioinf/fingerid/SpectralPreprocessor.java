package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

/**
 * Brings a compound's spectrum and tree into the form the kernels compare: the tree's fragment
 * intensities relative to its most intense fragment, the MS/MS spectra merged into one spectrum
 * of the peaks up to the precursor, relative to the base peak, and the precursor m/z of the tree.
 */
public class SpectralPreprocessor {
    private static final double NOISE = 0.005;
    private final FragmentationPatternAnalysis analyzer;

    public SpectralPreprocessor(FragmentationPatternAnalysis analyzer) {
        this.analyzer = analyzer;
    }

    /**
     * Sets the intensities of the tree's {@link Peak} annotation relative to its most intense
     * fragment.
     */
    public void preprocessTrees(FTree tree) {
        final FragmentAnnotation<Peak> peaks = tree.getOrCreateFragmentAnnotation(Peak.class);
        double max = 0d;
        for (Fragment f : tree) if (peaks.get(f) != null) max = Math.max(max, peaks.get(f).getIntensity());
        for (Fragment f : tree) {
            final Peak p = peaks.get(f);
            if (p != null) peaks.set(f, new Peak(p.getMass(), max > 0 ? p.getIntensity() / max : 0d));
        }
    }

    /**
     * the MS/MS spectra merged (peaks within the allowed deviation summed), without peaks above
     * the precursor and below 0.5 % of the base peak, relative to the base peak
     */
    public SimpleSpectrum preprocess(Ms2Experiment experiment, FTree tree) {
        final Deviation dev = analyzer.getDefaultProfile().getAllowedMassDeviation();
        final double precursor = getPrecursorMass(tree);
        final SimpleMutableSpectrum merged = new SimpleMutableSpectrum(Spectrums.mergeSpectra(dev, true, true, experiment.getMs2Spectra()));
        Spectrums.cutByMassThreshold(merged, precursor + dev.absoluteFor(precursor));
        final double max = Spectrums.getMaximalIntensity(merged);
        Spectrums.applyBaseline(merged, max * NOISE);
        return Spectrums.getNormalizedSpectrum(merged, Normalization.Max(1d));
    }

    /**
     * the m/z of the tree's precursor ion (ion type of the tree, [M+H]+ if it has none)
     */
    public double getPrecursorMass(FTree tree) {
        final PrecursorIonType ionType = tree.getAnnotation(PrecursorIonType.class, PrecursorIonType.getPrecursorIonType("[M+H]+"));
        return ionType.neutralMassToPrecursorMass(ionType.measuredNeutralMoleculeToNeutralMolecule(tree.getRoot().getFormula()).getMass());
    }

    public static Preprocessed preprocess(Sirius sirius, IdentificationResult result, Ms2Experiment experiment) {
        return preprocess(sirius, result, experiment, null);
    }

    /**
     * the neutral tree of the result (with the given ion type, if not null), preprocessed, with
     * the preprocessed spectrum and the precursor m/z
     */
    public static Preprocessed preprocess(Sirius sirius, IdentificationResult result, Ms2Experiment experiment, PrecursorIonType ionType) {
        final FTree tree = new FTree(result.getRawTree());
        if (ionType != null) tree.setAnnotation(PrecursorIonType.class, ionType);
        final FTree neutral = new IonTreeUtils().treeToNeutralTree(tree);
        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());
        preprocessor.preprocessTrees(neutral);
        return new Preprocessed(preprocessor.preprocess(experiment, neutral), neutral, preprocessor.getPrecursorMass(neutral));
    }

    public static class Preprocessed {
        public final SimpleSpectrum spectrum;
        public final FTree tree;
        public final double precursorMz;

        public Preprocessed(SimpleSpectrum spectrum, FTree tree, double precursorMz) {
            this.spectrum = spectrum;
            this.tree = tree;
            this.precursorMz = precursorMz;
        }
    }
}
