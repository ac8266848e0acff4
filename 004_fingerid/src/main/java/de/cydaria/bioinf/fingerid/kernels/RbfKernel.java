package de.cydaria.bioinf.fingerid.kernels;

import de.cydaria.bioinf.fingerid.HighorderKernel;
import de.cydaria.bioinf.fingerid.Kernel;

/**
 * Gaussian kernel on the feature-space distance of another kernel:
 * exp(-gamma * (k(x,x) + k(y,y) - 2 k(x,y))). Its name is the underlying kernel's name, "~" and
 * gamma, e.g. "NB~0.5".
 */
public class RbfKernel implements HighorderKernel {
    private final Kernel underlying;
    private final double gamma;

    public RbfKernel(Kernel underlying, double gamma) {
        this.underlying = underlying;
        this.gamma = gamma;
    }

    @Override
    public String getName() {
        return underlying.getName() + "~" + gamma;
    }

    @Override
    public Kernel underlyingKernel() {
        return underlying;
    }

    @Override
    public void computeRow(double[] underlyingTrainNorms, double queryNorm, double[] rowIn, int from, int to, double[] target) {
        for (int j = from; j < to; ++j) target[j] = Math.exp(-gamma * (queryNorm + underlyingTrainNorms[j] - 2 * rowIn[j]));
    }

    /**
     * a compound has distance 0 to itself: 1
     */
    @Override
    public double computeNorm(double underlyingQueryNorm) {
        return 1d;
    }
}
