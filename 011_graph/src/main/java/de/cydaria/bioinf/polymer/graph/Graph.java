/*
 * Base container for plots that can export their current content to a file. Subclasses report
 * their drawing size through getBoundingBox and redraw themselves into any Graphics2D through
 * paintSnapshot. snapShot calls both later on the event thread, scales the drawing to a fixed
 * width and sends it to an SVG document, an EPS stream or a raster image, depending on the format.
 */
package de.cydaria.bioinf.polymer.graph;

import de.cydaria.bioinf.polymer.graph.components.ExceptionHandler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public abstract class Graph extends Container {

	public enum ImageFormat { JPEG, PNG, BMP, SVG, EPS }
	
	public Graph() {
	}
	
	/**
	 * Every export has this width, and its height follows the aspect ratio of the bounding box.
	 */
	private static final int IMG_WIDTH = 1024;

	protected abstract void paintSnapshot(Graphics2D g, Rectangle clip);
	protected abstract Dimension getBoundingBox();
	
	public void snapShot(final File file, final ImageFormat format, final ExceptionHandler handler) {
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					Dimension box = getBoundingBox();
					// For example, a 400 x 300 box gives a scale of 2.56 and an output height of
					// 768 pixels.
					double scale = IMG_WIDTH/box.getWidth();
					int height = (int)Math.round(scale*box.getHeight());
					Rectangle clip = new Rectangle(0,0,IMG_WIDTH,height);
					if ( format == ImageFormat.SVG ) {
						DOMImplementation dom = GenericDOMImplementation.getDOMImplementation();
						Document document = dom.createDocument("http://www.w3.org/2000/svg", "svg", null);
						SVGGraphics2D g = new SVGGraphics2D(document);
						g.setSVGCanvasSize(new Dimension(IMG_WIDTH, height));

						g.scale(scale,scale);
						g.setColor(Color.WHITE);
						// Filling the canvas white first gives the export an opaque background; a
						// TYPE_INT_RGB image, for instance, starts all black.
						g.fill(clip);
						// The plot legend clears its box with the background colour (black by default).
						g.setBackground(Color.WHITE);
						paintSnapshot(g, clip);
						try (FileWriter writer = new FileWriter(file)) {
							g.stream(writer);
						}
					} else if ( format == ImageFormat.EPS ) {
						EPSDocumentGraphics2D g = new EPSDocumentGraphics2D(false);
						g.setGraphicContext(new GraphicContext());
						try (FileOutputStream out = new FileOutputStream(file)) {
							// The document is set up with the output size before the page is
							// started and drawn on. finish completes the EPS output before the try
							// block closes the stream.
							g.setupDocument(out, IMG_WIDTH, height);
							g.nextPage();
							g.scale(scale,scale);
							g.setColor(Color.WHITE);
							g.fill(clip);
							g.setBackground(Color.WHITE);
							paintSnapshot(g, clip);
							g.finish();
						}
					} else {														
						BufferedImage image = new BufferedImage(IMG_WIDTH,height,BufferedImage.TYPE_INT_RGB);
						Graphics2D g = (Graphics2D)image.getGraphics();
						g.scale(scale,scale);
						g.setColor(Color.WHITE);
						g.fill(clip);
						g.setBackground(Color.WHITE);
						paintSnapshot(g, clip);
						
						// The enum constant's name is passed as the ImageIO format name, so JPEG,
						// PNG and BMP all go through this branch.
						ImageIO.write(image,format.toString(),file);
						image.flush();
					}
				} catch ( Throwable e ) {
					handler.handle(e);
				}
			}
		});
	}
	
}
