package de.cydaria.bioinf.polymer;

/**
 * Centroided mass spectrum: peaks sorted by ascending m/z with intensities relative to the base
 * peak (0..1).
 */
public class Spectrum {

	protected double[] mz;
	protected double[] intensities;

	public Spectrum(double[] mz, double[] intensities) {
		this.mz = mz;
		this.intensities = intensities;
	}

	public int size() {
		return mz.length;
	}

	public double getMz(int i) {
		return mz[i];
	}

	public double getIntensity(int i) {
		return intensities[i];
	}

	/**
	 * Index of the peak whose m/z is closest to the given one (binary search; ties go to the
	 * lower index).
	 */
	public int findNearestIndex(double mz) {
		int low = 0, high = this.mz.length - 1;
		while (high - low > 1) {
			int mid = (low + high) >>> 1;
			if (this.mz[mid] < mz) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return Math.abs(this.mz[high] - mz) < Math.abs(this.mz[low] - mz) ? high : low;
	}
}
