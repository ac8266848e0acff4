package de.cydaria.bioinf.FragmentationTreeConstruction.computation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Keeps the entries of the highest weights, at most a given number of them: adding to a full
 * queue drops the lightest entry (the new one, if it is the lightest), which the callback gets.
 * Entries of equal weight are ordered by the comparator; the last of them goes first.
 */
public class DoubleEndWeightedQueue2<T> {
    private final int capacity;
    private final Comparator<? super T> comparator;
    private final TreeMap<Double, List<T>> entries = new TreeMap<>();
    private Predicate<T> callback = t -> true;
    private int size;

    public DoubleEndWeightedQueue2(int capacity, Comparator<? super T> comparator) {
        this.capacity = capacity;
        this.comparator = comparator;
    }

    /**
     * called with every entry that leaves the queue
     */
    public void setCallback(Predicate<T> callback) {
        this.callback = callback;
    }

    public void add(T entry, double weight) {
        final List<T> same = entries.computeIfAbsent(weight, w -> new ArrayList<>());
        same.add(entry);
        same.sort(comparator);
        if (++size <= capacity) return;
        final List<T> lightest = entries.firstEntry().getValue();
        final T dropped = lightest.remove(lightest.size() - 1);
        if (lightest.isEmpty()) entries.pollFirstEntry();
        --size;
        callback.test(dropped);
    }

    /**
     * the entries, heaviest first
     */
    public Collection<T> getTrees() {
        final List<T> trees = new ArrayList<>(size);
        for (List<T> same : entries.descendingMap().values()) trees.addAll(same);
        return trees;
    }
}
