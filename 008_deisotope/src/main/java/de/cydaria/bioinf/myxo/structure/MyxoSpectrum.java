package de.cydaria.bioinf.myxo.structure;

import java.util.List;

/**
 * A measured spectrum as a peak list.
 */
public class MyxoSpectrum<P>
{
    private final List<P> peaks;

    public MyxoSpectrum(List<P> peaks)
    {
        this.peaks = peaks;
    }

    public List<P> getPeaks() {
        return peaks;
    }
}
