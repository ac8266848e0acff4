package de.cydaria.bioinf.polymer;

/**
 * Spectrum whose peaks also carry their profile: for peak i the ascending masses and the
 * intensities (0..1) of the points that make up its shape.
 */
public class PeakShapeSpectrum extends Spectrum {

	private double[][] peakMasses;
	private double[][] peakIntensities;

	public PeakShapeSpectrum(double[] mz, double[] intensities, double[][] peakMasses, double[][] peakIntensities) {
		super(mz, intensities);
		this.peakMasses = peakMasses;
		this.peakIntensities = peakIntensities;
	}

	public double[] getPeakMasses(int i) {
		return peakMasses[i];
	}

	public double[] getPeakIntensities(int i) {
		return peakIntensities[i];
	}
}
