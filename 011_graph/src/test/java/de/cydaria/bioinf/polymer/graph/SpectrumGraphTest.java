/*
 * Renders spectrum graphs with one trace of each kind and checks them through snapshots. The SVG
 * text shows which trace colours and annotation labels were painted, and PNG pixel arrays compare
 * zoom states. The shared snapshot helper, which the other graph tests also use, waits for the
 * event thread and fails on any reported error.
 */
package de.cydaria.bioinf.polymer.graph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.polymer.PeakShapeSpectrum;
import de.cydaria.bioinf.polymer.Spectrum;
import de.cydaria.bioinf.polymer.graph.components.trace.Annotation;
import de.cydaria.bioinf.polymer.graph.components.trace.FunctionTrace;
import de.cydaria.bioinf.polymer.graph.components.trace.LineTrace;
import de.cydaria.bioinf.polymer.graph.components.trace.PeakShapeSpectrumTrace;
import de.cydaria.bioinf.polymer.graph.components.trace.PeakTrace;
import de.cydaria.bioinf.polymer.graph.components.trace.RawTrace;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpectrumGraphTest {

	@TempDir
	File dir;

	/**
	 * Queues the snapshot, then waits on an empty event-thread task so the file is written before
	 * this returns; any errors sent to the handler fail the test, listed in the message.
	 */
	static void snapshot(Graph graph, Graph.ImageFormat format, File file) throws Exception {
		List<Throwable> errors = new ArrayList<>();
		graph.snapShot(file, format, errors::add);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(List.of(), errors);
	}

	/**
	 * Compared whole, so two views count as equal only if every ARGB value matches.
	 */
	private int[] pixels(SpectrumGraph graph, String name) throws Exception {
		File file = new File(dir, name + ".png");
		snapshot(graph, Graph.ImageFormat.PNG, file);
		BufferedImage image = ImageIO.read(file);
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void drawsEveryTraceKindWithAnnotationsAndZooms() throws Exception {
		SpectrumGraph graph = new SpectrumGraph(500, 300);
		Spectrum peaks = new Spectrum(new double[] { 100, 200, 300 }, new double[] { 0.5, 1.0, 0.3 });
		PeakShapeSpectrum shaped = new PeakShapeSpectrum(new double[] { 150, 250 }, new double[] { 0.4, 0.6 },
				new double[][] { { 148, 150, 152 }, { 248, 250, 252 } },
				new double[][] { { 0, 0.4, 0 }, { 0, 0.6, 0 } });
		// Each trace has its own colour so the SVG text shows which ones were painted; the keys 1
		// to 5 are what the visibility calls refer to.
		graph.addTrace(1, new PeakTrace(peaks, new Color(201, 0, 1), "peaks"));
		graph.addTrace(2, new RawTrace(peaks, new Color(0, 151, 2), "raw"));
		graph.addTrace(3, new PeakShapeSpectrumTrace(shaped, new Color(3, 0, 203), "shape"));
		graph.addTrace(4, new LineTrace(new double[] { 100, 300 }, new double[] { 0.1, 0.9 }, new Color(4, 104, 4), "line"));
		graph.addTrace(5, new FunctionTrace(x -> 0.7, new Color(5, 105, 105), "function"));
		// Annotations belong to the trace with key 1 and stay hidden until setAnnotationsVisible
		// turns them on, as the second test shows.
		graph.addAnnotations(1, List.of(new Annotation(200, 1.0, "m/z 200")));
		graph.setAnnotationsVisible(1, true);

		File svg = new File(dir, "spectrum.svg");
		snapshot(graph, Graph.ImageFormat.SVG, svg);
		String text = Files.readString(svg.toPath());
		for (String color : new String[] { "rgb(201,0,1)", "rgb(0,151,2)", "rgb(3,0,203)", "rgb(4,104,4)", "rgb(5,105,105)" }) {
			assertTrue(text.contains(color), color);
		}
		// The angle brackets match the label as the content of an SVG text element.
		assertTrue(text.contains(">m/z 200<"));

		// Zooming in shows the middle half; zooming out or auto-scaling goes back to the full view.
		int[] full = pixels(graph, "full");
		graph.zoomIn();
		int[] zoomed = pixels(graph, "zoomed");
		assertFalse(java.util.Arrays.equals(full, zoomed));
		graph.zoomOut();
		assertArrayEquals(full, pixels(graph, "out"));
		graph.zoomIn();
		graph.zoomIn();
		// autoScale goes back to the full view from two zoom steps at once, not just one step
		// back.
		graph.autoScale();
		assertArrayEquals(full, pixels(graph, "auto"));
	}

	@Test
	void hiddenTraceAndHiddenAnnotationsAreNotDrawn() throws Exception {
		SpectrumGraph graph = new SpectrumGraph(500, 300);
		Spectrum peaks = new Spectrum(new double[] { 100, 200, 300 }, new double[] { 0.5, 1.0, 0.3 });
		graph.addTrace(1, new PeakTrace(peaks, new Color(201, 0, 1), "peaks"));
		graph.addTrace(2, new RawTrace(peaks, new Color(0, 151, 2), "raw"));
		graph.addAnnotations(1, List.of(new Annotation(200, 1.0, "m/z 200")));
		// Only the raw trace is hidden and the peak trace stays visible, so the missing label is
		// due to annotations being off by default, not to their trace.
		graph.setTraceVisible(2, false);

		File svg = new File(dir, "hidden.svg");
		snapshot(graph, Graph.ImageFormat.SVG, svg);
		String text = Files.readString(svg.toPath());
		assertTrue(text.contains("rgb(201,0,1)"));
		assertFalse(text.contains("rgb(0,151,2)"));
		assertFalse(text.contains("m/z 200"));
	}
}
