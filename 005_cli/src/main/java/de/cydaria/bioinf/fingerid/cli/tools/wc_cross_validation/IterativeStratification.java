/*
 * Splits fingerprint examples into a set number of batches so that each label's positives spread
 * evenly over them. Callers set the prints and the batch count, then use call, which returns the
 * batches, or run, which stores them for getResult. call drops all-zero prints, then repeatedly
 * takes the label with the smallest positive remaining total. It deals each example of that label
 * to the batch holding the least of it, breaking ties by batch size and then at random. Batch
 * contents are returned as indices into the list as it was given.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.LoggerFactory;

/**
 * Splits multi-label fingerprint examples into batches by iterative stratification.
 */
public class IterativeStratification implements Runnable, Callable {

    private List<TIntIntMap> fingerPrints;
    private int dimension;
    private int numOfBatches;
    /**
     * Set only by run; call returns its result without assigning this field.
     */
    private TIntSet[] batches;

    @Override
    public void run()  {
        try {
            batches = call();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("Iterative stratification fails with an error", e);
        }
    }


    @Override
    public TIntSet[] call() throws Exception {
        //remove trivial all zero prints
        final List<TIntIntMap> allPrints = fingerPrints;
        // Maps each position in the filtered list back to its position in the given list, e.g.
        // prints [x, empty, y] give [0, 2].
        final int[] originalIndex = IntStream.range(0, allPrints.size()).filter(i -> !allPrints.get(i).isEmpty()).toArray();
        fingerPrints = fingerPrints.stream().filter(print -> {
            boolean r= print.isEmpty();
            if (r) LoggerFactory.getLogger(getClass()).warn("Trivial zero only example removed!");
            return !r;
        }).collect(Collectors.toList());

        // Each batch needs at least one example, so fewer non-empty prints than batches is
        // rejected.
        if (fingerPrints.size()<numOfBatches) throw new IllegalArgumentException("Number of exmples lower than number of batches!" +fingerPrints.size()+"<"+numOfBatches);

        // For each batch, the summed value of each label over the examples it holds.
        TIntObjectMap<int[]> labelsPerBatch = new TIntObjectHashMap<>(numOfBatches);
        TIntSet[] batches = IntStream.range(0, numOfBatches).mapToObj(i -> {
            TIntSet s = new TIntHashSet((int) Math.ceil(fingerPrints.size() / numOfBatches));
            labelsPerBatch.put(i, new int[dimension]);
            return s;
        }).toArray(TIntHashSet[]::new);
        int[] numerOfLabelsSum = new int[dimension];
        // For each label, the set of examples with a positive value, while numerOfLabelsSum gets
        // that label's total over all examples. Each parallel task writes only its own label's
        // slot.
        TIntSet[] numberOfLabels = IntStream.range(0, dimension).parallel()
                .mapToObj(label -> {
                    TIntSet count = new TIntHashSet(IntStream.range(0, fingerPrints.size())
                            .filter(i -> {
                                int value = fingerPrints.get(i).get(label);
                                numerOfLabelsSum[label] += value;
                                return value > 0;
                            }).toArray());
                    Arrays.stream(labelsPerBatch.values()).forEach(v -> ((int[]) v)[label] = 0);
                    return count;
                }).toArray(TIntSet[]::new);

        Random rand = new Random();
        int iterations = 0;
        // Dealt examples are removed from every label set, so each example is dealt once and the
        // loop ends when iterations reaches the example count.
        while (iterations < fingerPrints.size()) {
            //find lowest (tested/not 0;frequent) subset
            int exsCount = Integer.MAX_VALUE;
            int idx = -1;
            // The rarest label still present is handled first, e.g. totals [0, 3, 1] pick label 2;
            // a total of 0 means none of that label's examples are left.
            for (int i = 0; i < numerOfLabelsSum.length; i++) {
                int count = numerOfLabelsSum[i];
                if (count > 0 && count < exsCount) {
                    exsCount = count;
                    idx = i;
                }
            }
            // Iterates over a copy, so the removals after dealing do not disturb this iteration.
            TIntSet exs = new TIntHashSet(numberOfLabels[idx]);
            TIntIterator it = exs.iterator();
            while (it.hasNext()) {
                int bitSetI = it.next();
                TIntList list;
                //find lowest batch size
                TIntArrayList list1;
                int size = Integer.MAX_VALUE;
                {
                    list = new TIntArrayList();
                    list1 = new TIntArrayList();
                    int number = Integer.MAX_VALUE;
                    // E.g. label counts [2, 1, 1] and batch sizes [5, 4, 6] leave batches 1 and 2
                    // in list1 and only batch 1 in list.
                    for (int i = 0; i < batches.length; i++) {
                        TIntSet batch = batches[i];
                        // list1 collects the batches holding the fewest examples of this label;
                        // list collects the smallest of those.
                        int tmpNum = labelsPerBatch.get(i)[idx];
                        if (tmpNum <=number) {
                            if (tmpNum <number) {
                                number = labelsPerBatch.get(i)[idx];
                                list1.clear();
                                list.clear();
                                size = Integer.MAX_VALUE;
                            }
                            list1.add(i);
                            if (batch.size() <= size) {
                                if (batch.size() < size) {
                                    size = batch.size();
                                    list.clear();
                                }
                                list.add(i);
                            }
                        }

                    }
                }

                int bidx = -1;
                // On a tie in label count and batch size, a random one of the tied batches is
                // chosen. The Random is unseeded, so results differ between runs.
                if (list.size()>1)bidx = list.get(rand.nextInt(list.size()));
                else bidx = list.get(0);
                //add to solution
                batches[bidx].add(bitSetI);
                {
                    // The batch's counts grow by the example's value for every label, not only the
                    // current one, so later labels see this placement.
                    int[] lbs = labelsPerBatch.get(bidx);
                    TIntIntMap print = fingerPrints.get(bitSetI);
                    for (int i = 0; i < lbs.length; i++) {
                        lbs[i] = lbs[i] + print.get(i);
                    }
                }
                iterations++;
            }
            //update labels
            for (int i = 0; i < numberOfLabels.length; i++) {
                numberOfLabels[i].removeAll(exs);
                int finalI = i;
                exs.forEach(printIdx -> {
                    numerOfLabelsSum[finalI] -= fingerPrints.get(printIdx).get(finalI);
                    return true;
                });
            }

        }

        // The given list is restored, and each batch's filtered positions are mapped back through
        // originalIndex.
        fingerPrints = allPrints;
        for (int b = 0; b < batches.length; b++) {
            TIntSet mapped = new TIntHashSet(batches[b].size());
            batches[b].forEach(i -> {
                mapped.add(originalIndex[i]);
                return true;
            });
            batches[b] = mapped;
        }
        return batches;
    }

    public void setFingerPrints(List<TIntIntMap> fingerPrints, int dimension) {
        this.fingerPrints = fingerPrints;
        this.dimension = dimension;
    }

    public void setNumOfBatches(int numOfBatches) {
        this.numOfBatches = numOfBatches;
    }

    public TIntSet[] getResult() {
        return batches;
    }
}
