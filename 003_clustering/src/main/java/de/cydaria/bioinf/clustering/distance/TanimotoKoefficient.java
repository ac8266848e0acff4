/*
 * Tanimoto similarity of sparse instances, plus binary majority centroids for clusters of such
 * instances.
 */
package de.cydaria.bioinf.clustering.distance;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;
import net.sf.javaml.distance.AbstractSimilarity;

public class TanimotoKoefficient extends AbstractSimilarity implements Centroider{
    @Override
    public double measure(Instance x, Instance y) {
        assert x instanceof SparseInstance && y instanceof SparseInstance;
        // def is y's value for key -1, taken as what y reports for a key it lacks; a key of x
        // counts as shared when y's value differs from def.
        double xVal,yVal,def = y.get(-1);
        int sim = 0;
        // all starts as both entry counts and drops once per shared key, so it ends as the size of
        // the key union; keys {1,2,3} and {2,3,4} that agree only at 2 give 1 / 4 = 0.25.
        int all = x.entrySet().size()+y.entrySet().size();
        for (Map.Entry<Integer,Double>xEntry : x.entrySet()){
            yVal = y.value(xEntry.getKey());
            if (yVal != def){
                --all;
                if (Double.compare(yVal,xEntry.getValue())==0){
                    ++sim;
                }
            }

        }
        // Two empty instances give 0.0 / 0.0, which is NaN.
        return ((double)sim)/((double)all);
    }


    @Override
    public List<Instance> clalculateCentroids(Dataset points, int[] clusters, int k) {
        final List<Instance> centroids = IntStream.range(0, k)
                .parallel()
                .mapToObj(idx -> {
                    double[] counter = new double[points.get(0).noAttributes()];
                    int size = 0;
                    for (int i = 0; i < clusters.length; ++i) {
                        if (clusters[i] == idx) {
                            final Instance p = points.get(i);
                            ++size;
                            for (int j = 0; j < counter.length; ++j) {
                                if (p.value(j)>0) counter[j] += 1;
                            }
                        }
                    }
                    for (int i = 0; i < counter.length; ++i) {
                        // A bit is set when more than half the members are positive, with integer
                        // halving: 5 members need at least 3, 4 members also need 3; an empty
                        // cluster gives all zeros.
                        if (counter[i] > size/2) counter[i] = 1;
                        else counter[i] = 0;
                    }
                    return new SparseInstance(counter, 0d);
                }).collect(Collectors.toList());
        return centroids;
    }
}
