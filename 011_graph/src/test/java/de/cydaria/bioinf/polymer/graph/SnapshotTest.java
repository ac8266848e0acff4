/*
 * Checks Graph.snapShot on a three-peak spectrum. Each raster format comes out 1024 px wide, keeps
 * the graph's proportions and has something drawn. SVG and EPS carry the trace colour and a
 * complete document. A write that cannot succeed reaches the error handler instead of throwing.
 */
package de.cydaria.bioinf.polymer.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.polymer.Spectrum;
import de.cydaria.bioinf.polymer.graph.components.trace.PeakTrace;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class SnapshotTest {

	@TempDir
	File dir;

	private SpectrumGraph graph() {
		SpectrumGraph graph = new SpectrumGraph(512, 300);
		graph.addTrace(1, new PeakTrace(new Spectrum(new double[] { 100, 200, 300 }, new double[] { 0.5, 1.0, 0.3 }),
				new Color(201, 0, 1), "peaks"));
		return graph;
	}

	@Test
	void writesEveryFormat() throws Exception {
		SpectrumGraph graph = graph();
		for (Graph.ImageFormat format : new Graph.ImageFormat[] { Graph.ImageFormat.PNG, Graph.ImageFormat.JPEG, Graph.ImageFormat.BMP }) {
			File file = new File(dir, "graph." + format);
			SpectrumGraphTest.snapshot(graph, format, file);
			BufferedImage image = ImageIO.read(file);
			assertEquals(1024, image.getWidth(), format.toString());
			// Height keeps the graph's proportion (bounding box 511 x 300).
			assertEquals(Math.round(1024 / 511.0 * 300), image.getHeight(), format.toString());
			boolean drawn = false;
			// Any pixel that is not pure white, alpha ignored, counts as drawn; the loop
			// conditions stop at the first one.
			for (int y = 0; y < image.getHeight() && !drawn; y++) {
				for (int x = 0; x < image.getWidth() && !drawn; x++) {
					drawn = (image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
				}
			}
			assertTrue(drawn, format.toString());
		}

		File svg = new File(dir, "graph.svg");
		SpectrumGraphTest.snapshot(graph, Graph.ImageFormat.SVG, svg);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = factory.newDocumentBuilder().parse(svg);
		assertEquals("svg", document.getDocumentElement().getNodeName());
		assertEquals("1024", document.getDocumentElement().getAttribute("width"));
		assertTrue(Files.readString(svg.toPath()).contains("rgb(201,0,1)"));

		File eps = new File(dir, "graph.eps");
		SpectrumGraphTest.snapshot(graph, Graph.ImageFormat.EPS, eps);
		// PostScript gives colour channels as fractions, e.g. 201/255 = 0.788 and 1/255 = 0.004
		// for the trace colour.
		String ps = Files.readString(eps.toPath());
		assertTrue(ps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		// 601 is 300 scaled by 1024/511 and rounded, the same height the raster snapshots get.
		assertTrue(ps.contains("%%BoundingBox: 0 0 1024 601"));
		// The trace colour as PostScript RGB, and the trailer: the file is complete.
		assertTrue(ps.contains("0.788 0 0.004 RC"));
		assertTrue(ps.stripTrailing().endsWith("%%EOF"));
	}

	@Test
	void failureReachesTheHandler() throws Exception {
		List<Throwable> errors = new ArrayList<>();
		// The missing directory does not exist in the temporary folder, so the write fails, yet
		// snapShot returns normally and the failure arrives later through the handler.
		graph().snapShot(new File(dir, "missing/graph.svg"), Graph.ImageFormat.SVG, errors::add);
		// Waits for an empty event-thread task, so the snapshot queued before it has run by the
		// time this returns.
		EventQueue.invokeAndWait(() -> { });
		assertEquals(1, errors.size());
		assertInstanceOf(IOException.class, errors.get(0));
		// The handler gets the IOException itself with a message, not a wrapped error.
		assertNotEquals(null, errors.get(0).getMessage());
	}
}
