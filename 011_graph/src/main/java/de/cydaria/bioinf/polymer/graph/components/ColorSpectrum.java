package de.cydaria.bioinf.polymer.graph.components;

/**
 * Heat-map colours: 0 is dark blue, rising through cyan, green and yellow to dark red at 1.
 */
public class ColorSpectrum {

	private ColorSpectrum() {
	}

	/**
	 * Opaque ARGB colour for v in 0..1; values outside are clamped.
	 */
	public static int getColor(double v) {
		v = Math.max(0, Math.min(1, v));
		int r = channel(1.5 - Math.abs(4 * v - 3));
		int g = channel(1.5 - Math.abs(4 * v - 2));
		int b = channel(1.5 - Math.abs(4 * v - 1));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static int channel(double c) {
		return (int) Math.round(255 * Math.max(0, Math.min(1, c)));
	}
}
