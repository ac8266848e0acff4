package de.cydaria.bioinf.fingerid.svm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Splits samples into folds 0..folds-1 and stores each sample's fold with setBatchNum. All samples
 * of a group (Sample.getGroup) go to the same fold. Groups are dealt one after the other, each to
 * the fold holding the fewest samples so far (of the group's label when stratified; ties go to
 * the smaller fold, then to the lower number), so folds get about equal sizes and label shares.
 */
public class Crossvalidation<T extends Sample> {

    private final List<T> samples;
    private final int folds;

    /**
     * @param stratified balance positive and negative labels across the folds; a group counts with
     *                   the label of its first sample
     * @param randomized deal the groups in random order, otherwise in the order of the list
     */
    public Crossvalidation(List<T> samples, int folds, boolean stratified, boolean randomized) {
        if (folds < 1) throw new IllegalArgumentException("at least one fold is needed, not " + folds);
        this.samples = new ArrayList<>(samples);
        this.folds = folds;
        final LinkedHashMap<Object, List<T>> groups = new LinkedHashMap<>();
        for (T sample : samples) groups.computeIfAbsent(sample.getGroup(), g -> new ArrayList<>()).add(sample);
        final List<List<T>> order = new ArrayList<>(groups.values());
        if (randomized) Collections.shuffle(order);
        final int[] total = new int[folds];
        final int[][] perLabel = new int[2][folds];
        for (List<T> group : order) {
            final int[] size = perLabel[stratified && group.get(0).getLabel() > 0 ? 1 : 0];
            int fold = 0;
            for (int f = 1; f < folds; ++f) {
                if (size[f] < size[fold] || (size[f] == size[fold] && total[f] < total[fold])) fold = f;
            }
            size[fold] += group.size();
            total[fold] += group.size();
            for (T sample : group) sample.setBatchNum(fold);
        }
    }

    /**
     * the samples of the given folds, in the order of the list
     */
    public Sample[] getFoldsArray(int... folds) {
        return select(folds, true);
    }

    /**
     * the samples of all other folds, in the order of the list
     */
    public Sample[] getFoldsArrayWithout(int[] folds) {
        return select(folds, false);
    }

    private Sample[] select(int[] chosenFolds, boolean inside) {
        final boolean[] chosen = new boolean[folds];
        for (int f : chosenFolds) chosen[f] = true;
        final List<Sample> selection = new ArrayList<>();
        for (T sample : samples) {
            if (chosen[sample.getBatchNum()] == inside) selection.add(sample);
        }
        return selection.toArray(new Sample[selection.size()]);
    }
}
