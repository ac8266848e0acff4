package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * Experiment annotation: the estimated isolation window of the MS/MS precursor selection, its
 * width and shift (Da) and how much of each isotope peak it lets through. The transmission of the
 * isotope peak with index k (0 = monoisotopic, -1 = one below) is stored for k from
 * firstIsotopeIndex on.
 */
public class IsolationWindow {
    private final double estimatedWindowSize;
    private final double estimatedMassShift;
    private final int firstIsotopeIndex;
    private final double[] transmission;

    public IsolationWindow(double estimatedWindowSize, double estimatedMassShift, int firstIsotopeIndex, double[] transmission) {
        this.estimatedWindowSize = estimatedWindowSize;
        this.estimatedMassShift = estimatedMassShift;
        this.firstIsotopeIndex = firstIsotopeIndex;
        this.transmission = transmission.clone();
    }

    public double getEstimatedWindowSize() {
        return estimatedWindowSize;
    }

    public double getEstimatedMassShift() {
        return estimatedMassShift;
    }

    /**
     * Transmission of the isotope peak otherIndex relative to that of isotope peak baseIndex; 0
     * outside the known range.
     */
    public double getIntensityRatio(int baseIndex, int otherIndex) {
        final double base = transmissionOf(baseIndex);
        return base > 0 ? transmissionOf(otherIndex) / base : 0d;
    }

    private double transmissionOf(int isotopeIndex) {
        final int k = isotopeIndex - firstIsotopeIndex;
        return k >= 0 && k < transmission.length ? transmission[k] : 0d;
    }
}
