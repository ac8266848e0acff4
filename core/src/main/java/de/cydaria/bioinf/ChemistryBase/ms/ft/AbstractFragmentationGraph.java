package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * What fragmentation graphs and trees share: fragments (vertices, in the order they were added,
 * the root first), losses (edges), annotations of the whole graph (one value per class, e.g. the
 * precursor ion type or the tree scoring) and annotations of fragments and losses.
 */
public abstract class AbstractFragmentationGraph implements Iterable<Fragment> {
    protected final List<Fragment> fragments = new ArrayList<>();
    protected final List<Loss> losses = new ArrayList<>();
    private final Map<Class<?>, Object> annotations = new LinkedHashMap<>();
    private final Map<Class<?>, FragmentAnnotation<?>> fragmentAnnotations = new LinkedHashMap<>();
    private final Map<Class<?>, LossAnnotation<?>> lossAnnotations = new LinkedHashMap<>();

    protected Fragment newFragment(MolecularFormula formula, int color) {
        final Fragment f = new Fragment(fragments.size(), formula, color);
        fragments.add(f);
        return f;
    }

    protected Loss newLoss(Fragment source, Fragment target, MolecularFormula formula, double weight) {
        final Loss l = new Loss(source, target, formula, weight);
        source.outgoingEdges.add(l);
        target.incomingEdges.add(l);
        losses.add(l);
        return l;
    }

    /**
     * Copies the annotations of the graph, its fragments and its losses from another graph, whose
     * fragments and losses map one to one (same order) to the ones of this graph.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void copyAnnotations(AbstractFragmentationGraph other) {
        copyAnnotationsFrom(other);
        for (FragmentAnnotation<?> a : other.fragmentAnnotations.values()) {
            final FragmentAnnotation mine = getOrCreateFragmentAnnotation(a.getAnnotationType());
            for (int i = 0; i < fragments.size(); ++i) mine.set(fragments.get(i), a.get(other.fragments.get(i)));
        }
        for (LossAnnotation<?> a : other.lossAnnotations.values()) {
            final LossAnnotation mine = getOrCreateLossAnnotation(a.getAnnotationType());
            for (int i = 0; i < losses.size(); ++i) mine.set(losses.get(i), a.get(other.losses.get(i)));
        }
    }

    public abstract Fragment getRoot();

    public int numberOfVertices() {
        return fragments.size();
    }

    public int numberOfEdges() {
        return losses.size();
    }

    public Fragment getFragmentAt(int vertexId) {
        return fragments.get(vertexId);
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(fragments);
    }

    public List<Fragment> getFragmentsWithoutRoot() {
        final List<Fragment> list = new ArrayList<>(fragments);
        list.remove(getRoot());
        return list;
    }

    public List<Loss> losses() {
        return Collections.unmodifiableList(losses);
    }

    @Override
    public Iterator<Fragment> iterator() {
        return getFragments().iterator();
    }

    // annotations of the whole graph

    public <T> T getAnnotationOrNull(Class<T> type) {
        return type.cast(annotations.get(type));
    }

    public <T> T getAnnotationOrThrow(Class<T> type) {
        final T value = getAnnotationOrNull(type);
        if (value == null) throw new NoSuchElementException("No annotation of type " + type.getSimpleName());
        return value;
    }

    public <T> T getAnnotation(Class<T> type, T defaultValue) {
        final T value = getAnnotationOrNull(type);
        return value == null ? defaultValue : value;
    }

    /**
     * Adds the annotation unless one of this type is there already (which then stays).
     *
     * @return true if the annotation was added
     */
    public <T> boolean addAnnotation(Class<T> type, T value) {
        if (annotations.containsKey(type)) return false;
        annotations.put(type, value);
        return true;
    }

    /**
     * Sets the annotation, replacing one of the same type.
     */
    public <T> void setAnnotation(Class<T> type, T value) {
        annotations.put(type, value);
    }

    /**
     * Copies the annotations of the whole graph (not those of fragments and losses).
     */
    public void copyAnnotationsFrom(AbstractFragmentationGraph other) {
        annotations.putAll(other.annotations);
    }

    public <T> T removeAnnotation(Class<T> type) {
        return type.cast(annotations.remove(type));
    }

    public Map<Class<?>, Object> getAnnotations() {
        return Collections.unmodifiableMap(annotations);
    }

    // annotations of fragments and losses

    @SuppressWarnings("unchecked")
    public <T> FragmentAnnotation<T> getFragmentAnnotationOrNull(Class<T> type) {
        return (FragmentAnnotation<T>) fragmentAnnotations.get(type);
    }

    public <T> FragmentAnnotation<T> getFragmentAnnotationOrThrow(Class<T> type) {
        final FragmentAnnotation<T> a = getFragmentAnnotationOrNull(type);
        if (a == null) throw new NoSuchElementException("No fragment annotation of type " + type.getSimpleName());
        return a;
    }

    @SuppressWarnings("unchecked")
    public <T> FragmentAnnotation<T> getOrCreateFragmentAnnotation(Class<T> type) {
        return (FragmentAnnotation<T>) fragmentAnnotations.computeIfAbsent(type, t -> new FragmentAnnotation<>(type));
    }

    public List<FragmentAnnotation<?>> getFragmentAnnotations() {
        return new ArrayList<>(fragmentAnnotations.values());
    }

    public List<LossAnnotation<?>> getLossAnnotations() {
        return new ArrayList<>(lossAnnotations.values());
    }

    @SuppressWarnings("unchecked")
    public <T> LossAnnotation<T> getLossAnnotationOrNull(Class<T> type) {
        return (LossAnnotation<T>) lossAnnotations.get(type);
    }

    public <T> LossAnnotation<T> getLossAnnotationOrThrow(Class<T> type) {
        final LossAnnotation<T> a = getLossAnnotationOrNull(type);
        if (a == null) throw new NoSuchElementException("No loss annotation of type " + type.getSimpleName());
        return a;
    }

    @SuppressWarnings("unchecked")
    public <T> LossAnnotation<T> getOrCreateLossAnnotation(Class<T> type) {
        return (LossAnnotation<T>) lossAnnotations.computeIfAbsent(type, t -> new LossAnnotation<>(type));
    }
}
