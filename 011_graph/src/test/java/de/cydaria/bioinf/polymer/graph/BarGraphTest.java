/*
 * Draws bars of 25 and 50 against a maximum of 50, snapshots them to PNG and compares their
 * heights by counting the pixel rows that hold each bar's exact colour.
 */
package de.cydaria.bioinf.polymer.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BarGraphTest {

	@TempDir
	File dir;

	/**
	 * Only exact RGB matches count, and the break makes each row count once however wide the bar
	 * is.
	 */
	private static int rowsWith(BufferedImage image, Color color) {
		int rows = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) == color.getRGB()) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	void drawsBarsInProportionToTheirValues() throws Exception {
		// The x axis carries an empty label, which the axis must skip.
		BarGraph graph = new BarGraph(400, 300, "count");
		Color first = new Color(211, 11, 11);
		Color second = new Color(12, 12, 212);
		graph.plotBars(new String[] { "a", "b" }, new double[] { 25, 50 }, 50, first, second);

		File png = new File(dir, "bars.png");
		SpectrumGraphTest.snapshot(graph, Graph.ImageFormat.PNG, png);
		BufferedImage image = ImageIO.read(png);
		int low = rowsWith(image, first);
		int high = rowsWith(image, second);
		assertTrue(high > 0.6 * image.getHeight(), "full bar spans the plot height: " + high);
		// The 25 bar must be half as tall as the 50 bar within 2 %, e.g. 120 rows against 240.
		assertEquals(0.5, (double) low / high, 0.02);
	}
}
