package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A measured compound: its MS1 and MS/MS spectra, ion mass and ion type, what is known about it
 * (formula, name) and further annotations keyed by their class (InChI, Smiles, Splash, a Map of
 * remaining file fields, ...).
 */
public interface Ms2Experiment {

    URL getSource();

    String getName();

    double getIonMass();

    MolecularFormula getMolecularFormula();

    PrecursorIonType getPrecursorIonType();

    List<SimpleSpectrum> getMs1Spectra();

    SimpleSpectrum getMergedMs1Spectrum();

    /**
     * The live list of MS/MS spectra.
     */
    <T extends Ms2Spectrum<Peak>> List<T> getMs2Spectra();

    /**
     * Mass of the neutral molecule: from the formula if known, else from ion mass and ion type.
     */
    default double getMoleculeNeutralMass() {
        final MolecularFormula formula = getMolecularFormula();
        if (formula != null) return formula.getMass();
        return getPrecursorIonType().precursorMassToNeutralMass(getIonMass());
    }

    /**
     * The annotation of this class, or null.
     */
    <T> T getAnnotation(Class<T> klass);

    /**
     * The annotation of this class, or the given default.
     */
    default <T> T getAnnotation(Class<T> klass, T defaultValue) {
        final T value = getAnnotation(klass);
        return value == null ? defaultValue : value;
    }

    /**
     * The annotation of this class; throws if there is none.
     */
    default <T> T getAnnotationOrThrow(Class<T> klass) {
        final T value = getAnnotation(klass);
        if (value == null) throw new NullPointerException("No annotation " + klass.getSimpleName() + " in experiment " + getName());
        return value;
    }

    default <T> boolean hasAnnotation(Class<T> klass) {
        return getAnnotation(klass) != null;
    }

    /**
     * All annotations keyed by their class (a copy).
     */
    Map<Class<?>, Object> getAnnotations();

    /**
     * Sets the annotation; null removes it.
     */
    <T> void setAnnotation(Class<T> klass, T value);
}
