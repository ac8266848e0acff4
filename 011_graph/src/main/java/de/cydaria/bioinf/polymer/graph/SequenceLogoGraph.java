/*
 * Draws a profile split into segments as a row of stretched glyphs above a position axis in
 * percent. For each entry of the shared SequenceLogo, a red glyph rises from the bottom to the
 * entry's value as a fraction of the plot height, and a blue glyph fills the space above it. Each
 * glyph is stretched to the entry's share of the width. The static sequenceLogo helper builds such
 * a logo from a SynthesisModel by splitting its pA profile into contiguous segments with dynamic
 * programming and averaging each one. setSequenceLogo and clear replace the logo and queue
 * repaints on the event thread.
 */
package de.cydaria.bioinf.polymer.graph;

import de.cydaria.bioinf.polymer.SequenceLogo;
import de.cydaria.bioinf.polymer.SynthesisModel;
import de.cydaria.bioinf.polymer.graph.components.Axis;
import de.cydaria.bioinf.polymer.graph.components.BufferedCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.util.Arrays;

import javax.swing.JFrame;

import org.apache.commons.math3.stat.descriptive.moment.Mean;

public class SequenceLogoGraph extends Graph {

	private static final int X_AXIS_HEIGHT = 30;
	
	private SequenceLogoPlotArea plotArea;
	private Axis xAxis;
	private Dimension oldDim;
	private SequenceLogo logo;
	
	private static Area SHAPE_A;
	private static double WIDTH_A;
	private static double HEIGHT_A;
	
	private static Area SHAPE_B;
	private static double WIDTH_B;
	private static double HEIGHT_B;
	
	static {		
		// The glyph outlines lie in a 10-unit box with y running from -10 to 0, so after a
		// translation to a baseline and a scale they stand upward from that baseline.
		SHAPE_A = new Area(new Polygon(new int[] { 0, 4, 6, 10, 8, 5, 2 },new int[] { 0, -10, -10, 0, 0, -7, 0 },7));
		SHAPE_A.add(new Area(new Polygon(new int[] { 0, 10, 10, 0 },new int[] { -4, -4, -2, -2 },4)));
		SHAPE_A.subtract(new Area(new Polygon(new int[] { 0, 0, 4 },new int[] { 0, -10, -10 },3)));
		SHAPE_A.subtract(new Area(new Polygon(new int[] { 6, 10, 10 },new int[] { -10, -10, 0 },3)));
		
		// The bounds come to 10 x 10 here, and paintBuffer divides by them to stretch the glyph to
		// any cell.
		WIDTH_A = SHAPE_A.getBounds().getWidth();
		HEIGHT_A = SHAPE_A.getBounds().getHeight();
		
		SHAPE_B = new Area(new Polygon(new int[] { 0, 0, 2, 2 },new int[] { 0, -10, -10, 0 },4));
		SHAPE_B.add(new Area(new Polygon(new int[] { 2, 2, 5, 5 },new int[] { 0, -2, -2, 0 },4)));
		SHAPE_B.add(new Area(new Polygon(new int[] { 2, 2, 5, 5 },new int[] { -4, -6, -6, -4 },4)));
		SHAPE_B.add(new Area(new Polygon(new int[] { 2, 2, 5, 5 },new int[] { -8, -10, -10, -8 },4)));
		SHAPE_B.add(new Area(new Arc2D.Float(2.5f,-5,4.5f,5,90,-180,Arc2D.OPEN)));
		SHAPE_B.add(new Area(new Arc2D.Float(2.5f,-10,4.5f,5,90,-180,Arc2D.CHORD)));
		SHAPE_B.subtract(new Area(new Arc2D.Float(3.5f,-4,2,2,90,-180,Arc2D.OPEN)));
		SHAPE_B.subtract(new Area(new Arc2D.Float(3.5f,-8,2,2,90,-180,Arc2D.OPEN)));
		// The arcs reach x = 7, so this glyph is 7 units wide and 10 high.
		WIDTH_B = SHAPE_B.getBounds().getWidth();
		HEIGHT_B = SHAPE_B.getBounds().getHeight();
	}	
	
	private class SequenceLogoPlotArea extends BufferedCanvas {
		
		public SequenceLogoPlotArea(Rectangle bounds) {
			super(bounds);
		}
		
		@Override
		public void paintBuffer(Graphics2D g, Rectangle clip) {
			if ( logo != null ) {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// step converts logo length units into pixels. start advances by each entry's
				// pixel width plus a one-pixel gap.
				double step = (double)getWidth()/logo.getSize();
				double start = 0;
				for ( SequenceLogo.SequenceEntry entry : logo ) {
					double length = entry.getLength()*step;
					if ( entry.getValue() > 0 ) {
						AffineTransform orig = g.getTransform();					
						g.translate(start,getHeight());
						// For example, value 0.7 in a 100-pixel plot makes the red glyph span y 30
						// to 100.
						g.scale(length/WIDTH_A,(entry.getValue()*getHeight())/HEIGHT_A);
						g.setColor(Color.RED);
						g.fill(SHAPE_A);
						g.setTransform(orig);
					}
					if ( entry.getValue() < 1 ) {
						AffineTransform orig = g.getTransform();
						// The blue glyph is moved to tY and scaled by tY/HEIGHT_B, so its -10..0
						// outline covers y 0 to tY. With value 0.7 and height 100 that is 0 to 29,
						// one pixel above the red glyph.
						double tY = (1-entry.getValue())*getHeight()-1;
						g.translate(start,tY);
						g.scale(length/WIDTH_B,tY/HEIGHT_B);
						g.setColor(Color.BLUE);
						g.fill(SHAPE_B);
						g.setTransform(orig);
					}
					start += (length+1);
					
				}
			}			
		}
	}
	
	public SequenceLogoGraph(int width, int height) {
		Dimension dim = new Dimension(width,height);
		setPreferredSize(dim);
		setSize(width,height);
		
		xAxis = new Axis(new Rectangle(0,height-X_AXIS_HEIGHT,width-1,X_AXIS_HEIGHT),
				0d,100d,10,Axis.Orientation.HORIZONTAL,"Position [%]");
		plotArea = new SequenceLogoPlotArea(new Rectangle(0,0,width-1,height-X_AXIS_HEIGHT));
		oldDim = getSize();
		add(xAxis);
		add(plotArea);
				
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension dim = e.getComponent().getSize();
				
				if ( dim.width != oldDim.width || dim.height != oldDim.height ) {
					xAxis.setBounds(0,dim.height-X_AXIS_HEIGHT,dim.width-1,X_AXIS_HEIGHT);
					plotArea.setBounds(0,0,dim.width-1,dim.height-X_AXIS_HEIGHT);
					oldDim = dim;
					repaint();
				}
			}
		});
	}
	
	public SequenceLogoGraph(int width, int height, SequenceLogo logo) {
		this(width, height);
		setSequenceLogo(logo);
	}
	
	public void setSequenceLogo(SequenceLogo logo) {
		this.logo = logo;
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				plotArea.repaint();
				xAxis.repaint();
			}
		});
	}

	@Override
	protected void paintSnapshot(Graphics2D g, Rectangle clip) {
		AffineTransform orig = g.getTransform();
		g.translate(plotArea.getX(), plotArea.getY());
		plotArea.paintBuffer(g, clip);
		g.setTransform(orig);
		g.translate(xAxis.getX()+1,xAxis.getY());
		xAxis.paintBuffer(g, clip);
	}

	@Override
	protected Dimension getBoundingBox() {
		return new Dimension(plotArea.getWidth(),plotArea.getHeight()+xAxis.getHeight());
	}
	
public void clear() {
	logo = null;
	EventQueue.invokeLater(new Runnable() {
		
		@Override
		public void run() {
			plotArea.repaint();
			xAxis.repaint();
		}
	});
	}	

	static SequenceLogo sequenceLogo(SynthesisModel model) {
		int n = model.getpA().length;
		// The segment count is gap times the profile length, rounded up; gap 0.5 on six positions
		// gives three segments.
		int sequences = (int)Math.ceil(model.getGap()*n);
		// One segment (or none asked for) has no cut: the whole profile is one entry.
		if (sequences <= 1) {
			SequenceLogo logo = new SequenceLogo();
			logo.addValue(0, n, new Mean().evaluate(model.getpA()));
			return logo;
		}
		// After round k, h[i] is the best score for positions 0..i holding k cuts, and trace[k][i]
		// is the index after which the last cut falls. A cut after j adds, to the best score for
		// 0..j with one cut fewer, the absolute differences between every value at or before j and
		// every value from j+1 to i. The initial zeros in h are the base case for round 1.
		double[] h = new double[n];
		int[][] trace = new int[sequences][n];
		for (int k = 1; k < sequences; ++k) {
			// i runs downward so that h[j] for j < i still holds the previous round's value when
			// read. Prefixes with i < k are too short for k cuts and are marked impossible.
			for (int i=n-1;i>0; --i) {
				if (i < k) {
					h[i] = Double.NEGATIVE_INFINITY;
				} else {
					double max = Double.NEGATIVE_INFINITY;
					int maxJ = 0;
					// The four inner loops make the work grow roughly with the segment count times
					// n to the fourth power.
					for (int j=0; j < i; ++j) {
						double sum = h[j];
						for (int p=0; p<=j; ++p) {
							for (int q=j+1; q <= i; ++q) {
								sum += Math.abs(model.getpA()[p] - model.getpA()[q]);
							}
						}
						// The strict comparison keeps the smallest j on ties. With two segments
						// and pA {0.5, 0.45, 0.1}, j = 0 scores 0.05 + 0.4 = 0.45 and j = 1 scores
						// 0.4 + 0.35 = 0.75, so the cut falls after index 1.
						if (sum > max) {
							max = sum;
							maxJ = j;
						}
					}
					h[i] = max;
					trace[k][i] = maxJ;
				}
			}
			// Index 0 cannot end a prefix that already holds a cut, so it is ruled out for the
			// next round.
			h[0] = Double.NEGATIVE_INFINITY;
		}
		SequenceLogo logo = new SequenceLogo();
		int cut = n-1;
		if (sequences > 1) {
			// Backtracking starts from the last cut over the whole profile. The segment after it
			// becomes the first logo entry, so entries are added from the end of the profile back
			// to its start.
			cut = trace[sequences-1][n-1];
			logo.addValue(cut+1, n-cut-1, new Mean().evaluate(Arrays.copyOfRange(model.getpA(),cut+1,n)));
		}
		// Each earlier round yields the cut before the current one, and the values between the two
		// cuts are averaged. The final call adds the segment from 0, giving one entry per segment;
		// for {0.5, 0.45, 0.1} the entries are (2, 1, 0.1) and then (0, 2, 0.475).
		for (int k=sequences-2;k>0;--k) {
			int ncut = trace[k][cut];
			logo.addValue(ncut+1, cut-ncut,new Mean().evaluate(Arrays.copyOfRange(model.getpA(),ncut+1,cut+1))  );
			cut = ncut;
		}
		logo.addValue(0, cut+1, new Mean().evaluate(Arrays.copyOf(model.getpA(), cut+1)));
		return logo;
	}

	/**
	 * Opens a demo window that splits a six-value profile with gap 0.5 into three segments and
	 * draws it at 285 x 180.
	 */
	public static void main(String[] args) {
		SequenceLogo logo = sequenceLogo(new SynthesisModel(new double[]{0.5,0.45,0.42,0.1,0.12,0.11},0.5));

		JFrame frame = new JFrame();
		frame.add(new SequenceLogoGraph(285, 180, logo));
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
	}
}
