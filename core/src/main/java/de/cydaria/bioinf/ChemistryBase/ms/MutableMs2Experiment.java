/*
 * Experiment made of plain fields with getters and setters, spectrum lists that are handed out and
 * replaced by reference, and an annotation map keyed by class. The copy constructor builds new
 * lists and a new map, and re-creates each MS/MS spectrum as a MutableMs2Spectrum. It does not
 * itself copy the formula, the ion type, the MS1 spectra or the annotation values. toString
 * reports the sizes of both spectrum lists.
 */
package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An experiment whose data can be changed. The copy constructor copies the spectra and the
 * annotation map, so changes on the copy leave the original as it is.
 */
public class MutableMs2Experiment implements Ms2Experiment {
    private URL source;
    private String name;
    private double ionMass;
    private MolecularFormula molecularFormula;
    private PrecursorIonType precursorIonType;
    /**
     * Both lists start empty. The setters store the given list itself, so later changes to that
     * list show in this experiment.
     */
    private List<SimpleSpectrum> ms1Spectra = new ArrayList<>();
    private SimpleSpectrum mergedMs1Spectrum;
    private List<MutableMs2Spectrum> ms2Spectra = new ArrayList<>();
    /**
     * Holds at most one value per class. A value set through setAnnotation always fits its key's
     * type.
     */
    private final Map<Class<?>, Object> annotations = new HashMap<>();

    public MutableMs2Experiment() {
    }

    public MutableMs2Experiment(Ms2Experiment experiment) {
        this.source = experiment.getSource();
        this.name = experiment.getName();
        this.ionMass = experiment.getIonMass();
        this.molecularFormula = experiment.getMolecularFormula();
        this.precursorIonType = experiment.getPrecursorIonType();
        // A new list, so adding or removing MS1 spectra on the copy leaves the source's list
        // unchanged.
        this.ms1Spectra = new ArrayList<>(experiment.getMs1Spectra());
        this.mergedMs1Spectrum = experiment.getMergedMs1Spectrum();
        // Each source spectrum is an Ms2Spectrum, so the copy constructor also takes over its
        // precursor m/z, energy, ionization, level and ion count.
        for (Ms2Spectrum<Peak> spec : experiment.getMs2Spectra()) ms2Spectra.add(new MutableMs2Spectrum(spec));
        // Copies the entries into this experiment's own map. Later annotation changes on either
        // experiment do not reach the other.
        annotations.putAll(experiment.getAnnotations());
    }

    @Override
    public URL getSource() {
        return source;
    }

    public void setSource(URL source) {
        this.source = source;
    }

    public void setSource(File file) {
        try {
            // The file becomes a URL through its URI. The checked MalformedURLException is
            // rethrown unchecked, so callers need no try block.
            this.source = file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public double getIonMass() {
        return ionMass;
    }

    public void setIonMass(double ionMass) {
        this.ionMass = ionMass;
    }

    @Override
    public MolecularFormula getMolecularFormula() {
        return molecularFormula;
    }

    public void setMolecularFormula(MolecularFormula molecularFormula) {
        this.molecularFormula = molecularFormula;
    }

    @Override
    public PrecursorIonType getPrecursorIonType() {
        return precursorIonType;
    }

    public void setPrecursorIonType(PrecursorIonType precursorIonType) {
        this.precursorIonType = precursorIonType;
    }

    @Override
    public List<SimpleSpectrum> getMs1Spectra() {
        // Returns the live list: callers that add or remove spectra change this experiment.
        return ms1Spectra;
    }

    public void setMs1Spectra(List<SimpleSpectrum> ms1Spectra) {
        this.ms1Spectra = ms1Spectra;
    }

    @Override
    public SimpleSpectrum getMergedMs1Spectrum() {
        return mergedMs1Spectrum;
    }

    public void setMergedMs1Spectrum(SimpleSpectrum mergedMs1Spectrum) {
        this.mergedMs1Spectrum = mergedMs1Spectrum;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<MutableMs2Spectrum> getMs2Spectra() {
        // Narrows the generic interface signature to the concrete spectrum type and returns the
        // live list.
        return ms2Spectra;
    }

    public void setMs2Spectra(List<MutableMs2Spectrum> ms2Spectra) {
        this.ms2Spectra = ms2Spectra;
    }

    @Override
    public <T> T getAnnotation(Class<T> klass) {
        // Gives null when no value is stored. klass.cast rejects a value of another type with
        // ClassCastException.
        return klass.cast(annotations.get(klass));
    }

    @Override
    public <T> void setAnnotation(Class<T> klass, T value) {
        // A null value removes the key, so hasAnnotation turns false and getAnnotations no longer
        // lists it.
        if (value == null) annotations.remove(klass);
        else annotations.put(klass, value);
    }

    @Override
    public Map<Class<?>, Object> getAnnotations() {
        // The map is new, so changing it leaves the annotations here as they are, but the values
        // themselves are the same objects.
        return new HashMap<>(annotations);
    }

    @Override
    public String toString() {
        return "MutableMs2Experiment{" + name + ", ion mass " + ionMass + ", " + precursorIonType + ", "
                + ms1Spectra.size() + " MS1 and " + ms2Spectra.size() + " MS2 spectra}";
    }
}
