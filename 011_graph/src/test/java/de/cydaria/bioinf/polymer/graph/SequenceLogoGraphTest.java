/*
 * Checks how SequenceLogoGraph.sequenceLogo cuts a model's per-step A probabilities into segments
 * and how the logo is drawn. With gap 0.5 the six values fall into segments of 1, 2 and 3
 * positions, each holding the mean of its values, e.g. (0.45 + 0.42) / 2 = 0.435. With gap 0.1
 * they stay in one segment.
 */
package de.cydaria.bioinf.polymer.graph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.polymer.SequenceLogo;
import de.cydaria.bioinf.polymer.SynthesisModel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SequenceLogoGraphTest {

	private static final double[] PA = { 0.5, 0.45, 0.42, 0.1, 0.12, 0.11 };

	@TempDir
	File dir;

	/**
	 * Flattens the logo, in iteration order, into length and value pairs, e.g. {1, 0.5, 2, 0.435,
	 * ...}.
	 */
	private static double[] entries(SequenceLogo logo) {
		List<Double> list = new ArrayList<>();
		for (SequenceLogo.SequenceEntry entry : logo) {
			list.add((double) entry.getLength());
			list.add(entry.getValue());
		}
		return list.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/**
	 * Share of red among the clearly red or clearly blue pixels above bottom in column x; any
	 * other pixel is left out of both counts. A column with neither gives 0 / 0, which is NaN.
	 */
	private static double redShare(BufferedImage image, int x, int bottom) {
		int red = 0, coloured = 0;
		for (int y = 0; y < bottom; y++) {
			Color c = new Color(image.getRGB(x, y));
			if (c.getRed() > 200 && c.getBlue() < 60) {
				red++;
				coloured++;
			} else if (c.getBlue() > 200 && c.getRed() < 60) {
				coloured++;
			}
		}
		return (double) red / coloured;
	}

	@Test
	void drawsTheLogoOfASynthesisModel() throws Exception {
		// Same model as main(): 6 positions, gap 0.5, so 3 segments, listed left to right.
		SequenceLogo logo = SequenceLogoGraph.sequenceLogo(new SynthesisModel(PA, 0.5));
		assertArrayEquals(new double[] { 1, 0.5, 2, 0.435, 3, 0.11 }, entries(logo), 1e-9);
		assertEquals(6, logo.getSize());

		SequenceLogoGraph graph = new SequenceLogoGraph(285, 180, logo);
		File png = new File(dir, "logo.png");
		SpectrumGraphTest.snapshot(graph, Graph.ImageFormat.PNG, png);
		BufferedImage image = ImageIO.read(png);
		// Red (A) fills each segment's share of the height, blue (B) the rest. The x axis takes
		// the bottom 30 of 180 px.
		int bottom = image.getHeight() * 150 / 180;
		int sixth = image.getWidth() / 6;
		// Columns at 0.5, 2 and 4.5 sixths lie in the middle of the segments that span sixths 0 to
		// 1, 1 to 3 and 3 to 6, if the segments share the width by length.
		assertEquals(0.5, redShare(image, sixth / 2, bottom), 0.05);
		assertEquals(0.435, redShare(image, 2 * sixth, bottom), 0.05);
		assertEquals(0.11, redShare(image, 9 * sixth / 2, bottom), 0.05);
	}

	@Test
	void aSingleSegmentCoversTheWholeProfile() {
		// gap * n <= 1 asks for one segment: no cut is made.
		SequenceLogo logo = SequenceLogoGraph.sequenceLogo(new SynthesisModel(PA, 0.1));
		assertArrayEquals(new double[] { 6, 1.7 / 6 }, entries(logo), 1e-9);
	}
}
