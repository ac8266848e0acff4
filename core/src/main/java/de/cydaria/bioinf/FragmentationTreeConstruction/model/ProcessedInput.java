/*
 * Bundles one prepared experiment: the experiment and profile fixed at construction, a mutable
 * list of merged peaks that callers fill in place, and annotations keyed by their class;
 * getParentPeak relies on the parent peak being added last.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.model;

import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An experiment as the MS/MS analysis prepared it: the validated experiment, the measurement
 * profile, the merged peaks (ascending m/z, the parent peak last) and annotations such as the
 * {@link DecompositionList} of the parent peak.
 */
public class ProcessedInput {
    private final MutableMs2Experiment experimentInformation;
    private final MutableMeasurementProfile measurementProfile;
    private final List<ProcessedPeak> mergedPeaks = new ArrayList<>();
    /**
     * Holds one value per class, so setting a type again replaces its value; insertion order is
     * kept for getAnnotations.
     */
    private final Map<Class<?>, Object> annotations = new LinkedHashMap<>();

    public ProcessedInput(MutableMs2Experiment experiment, MutableMeasurementProfile profile) {
        this.experimentInformation = experiment;
        this.measurementProfile = profile;
    }

    public MutableMs2Experiment getExperimentInformation() {
        return experimentInformation;
    }

    public MutableMeasurementProfile getMeasurementProfile() {
        return measurementProfile;
    }

    public List<ProcessedPeak> getMergedPeaks() {
        // Returns the live list, which is the only way to add peaks.
        return mergedPeaks;
    }

    public ProcessedPeak getParentPeak() {
        // Returns null while no peak has been added.
        return mergedPeaks.isEmpty() ? null : mergedPeaks.get(mergedPeaks.size() - 1);
    }

    public <T> T getAnnotation(Class<T> type, T defaultValue) {
        final Object value = annotations.get(type);
        // A stored null and a missing key both yield defaultValue; setAnnotation ties each value
        // to its key's type, so the cast holds for values stored through it.
        return value == null ? defaultValue : type.cast(value);
    }

    public <T> T getAnnotationOrThrow(Class<T> type) {
        final T value = getAnnotation(type, null);
        if (value == null) throw new NoSuchElementException("No annotation of type " + type.getSimpleName());
        return value;
    }

    public <T> void setAnnotation(Class<T> type, T value) {
        annotations.put(type, value);
    }

    public Map<Class<?>, Object> getAnnotations() {
        return Collections.unmodifiableMap(annotations);
    }
}
