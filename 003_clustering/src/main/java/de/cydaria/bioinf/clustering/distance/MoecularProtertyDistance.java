/*
 * Distance that adds, for each attribute, the sum of both values divided by the squared absolute
 * frequency, scaled by a weight that depends on the occurrence count.
 */
package de.cydaria.bioinf.clustering.distance;

import net.sf.javaml.core.Instance;
import net.sf.javaml.distance.AbstractDistance;

public class MoecularProtertyDistance extends AbstractDistance {
    private Instance absFreq, occs;
    private int k;

    public void setAbsFreq(Instance absFreq) {
        this.absFreq = absFreq;
    }

    public void setOccs(Instance occs) {
        this.occs = occs;
    }

    public void setK(int k) {
        this.k = k;
    }

    public int getK() {
        return k;
    }

    @Override
    public double measure(Instance x, Instance y) {
        assert (absFreq.noAttributes() == x.noAttributes());
        assert (absFreq.noAttributes() == y.noAttributes());
        if (x.equals(y)) return 0;
        double dist = 0d;
        for (int i = 0; i < x.noAttributes(); ++i) {
            final double freq = absFreq.value(i);
            final double occ = occs.value(i);
            // The weight is 1 when occ exceeds k, otherwise 2^(k + 1 - occ); k = 2 and occ = 1
            // give 4. absFreq and occs must be set before measure is called.
            dist += ((x.value(i) + y.value(i)) / freq) * (1d / freq) * (occ > k ? 1 : Math.pow(2, k + 1 - occ));
        }
        return dist;
    }
}
