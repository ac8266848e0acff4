package de.cydaria.bioinf.polymer.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.polymer.Matrix;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MatrixGraphTest {

	// 500 x 400 gives a 369 px square plot at x 40, the legend at x 410 (its bar 6 px wide at
	// x+5, from 12.5 % to 87.5 % of the height); bounding box 449 x 399, scaled to width 1024.
	private static final double SCALE = 1024 / 449.0;

	@TempDir
	File dir;

	private File snapshot(MatrixGraph graph, Graph.ImageFormat format) throws Exception {
		File file = new File(dir, "matrix." + format);
		List<Throwable> errors = new ArrayList<>();
		graph.snapShot(file, format, errors::add);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(List.of(), errors);
		return file;
	}

	private BufferedImage snapshot(MatrixGraph graph) throws Exception {
		return ImageIO.read(snapshot(graph, Graph.ImageFormat.PNG));
	}

	private static Color at(BufferedImage image, double x, double y) {
		return new Color(image.getRGB((int) (x * SCALE), (int) (y * SCALE)));
	}

	private static boolean blue(Color c) {
		return c.getBlue() > 100 && c.getRed() < 50;
	}

	private static boolean red(Color c) {
		return c.getRed() > 100 && c.getBlue() < 50;
	}

	@Test
	void drawsHeatMapWithLegend() throws Exception {
		// 11 x 11 composition matrix, value rising with the number of A units (x axis).
		double[][] z = new double[11][11];
		for (int a = 0; a < 11; a++) {
			for (int b = 0; b < 11; b++) {
				z[a][b] = a / 10.0;
			}
		}
		MatrixGraph graph = new MatrixGraph(500, 400);
		graph.plotMatrix(new Matrix(z, "A", "B"));
		BufferedImage image = snapshot(graph);
		assertEquals(1024, image.getWidth());
		assertTrue(blue(at(image, 50, 180)), "low values at the left");
		assertTrue(red(at(image, 395, 180)), "high values at the right");
		// legend bar: maximum at the top, minimum at the bottom
		assertTrue(red(at(image, 418, 52)), "legend top");
		assertTrue(blue(at(image, 418, 320)), "legend bottom");

		// SVG embeds the heat map's raster as a PNG image element.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document svg = factory.newDocumentBuilder().parse(snapshot(graph, Graph.ImageFormat.SVG));
		Element embedded = (Element) svg.getElementsByTagName("image").item(0);
		String href = embedded.getAttribute("xlink:href");
		assertTrue(href.startsWith("data:image/png;base64,"), href);
		byte[] png = Base64.getMimeDecoder().decode(href.substring(href.indexOf(',') + 1));
		BufferedImage map = ImageIO.read(new ByteArrayInputStream(png));
		// the plot area alone, at 1:1 (x 40 in the graph is x 0 here)
		assertTrue(blue(new Color(map.getRGB(10, 180))) && red(new Color(map.getRGB(355, 180))), "embedded heat map");
	}

	@Test
	void surfaceColoursFollowItsZRange() throws Exception {
		MatrixGraph graph = new MatrixGraph(500, 400);
		double[][] z = { { 10, 10 }, { 20, 20 } };
		graph.plotSurface("x", "y", new double[] { 0, 1 }, new double[] { 0, 1 }, z, 10, 20);
		BufferedImage image = snapshot(graph);
		assertTrue(blue(at(image, 50, 180)), "zmin at the left");
		assertTrue(red(at(image, 395, 180)), "zmax at the right");
	}
}
