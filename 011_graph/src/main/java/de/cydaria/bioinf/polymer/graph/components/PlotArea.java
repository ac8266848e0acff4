/*
 * Draws plot traces on a buffered canvas, with a dashed grid, a legend and a range-selection
 * rectangle on top, and maps data x values to pixels through a virtual width that can be wider
 * than the component. Zooming changes virtualWidth and panning changes viewPortX, and setViewPortX
 * clamps the offset and sends the visible data range to the shared x axis. Two mouse listeners,
 * one for panning and one for selecting a range to zoom into, are registered together, and
 * enabling either one disables the other. Traces are kept sorted by id, and adding or removing one
 * recomputes the data x range and marks the cached legend stale.
 */
package de.cydaria.bioinf.polymer.graph.components;

import de.cydaria.bioinf.polymer.graph.components.trace.Annotation;
import de.cydaria.bioinf.polymer.graph.components.trace.Trace;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PlotArea extends BufferedCanvas {

	protected static final Font FONT_LABEL = new Font("SansSerif", Font.BOLD, 12);

	public static final Stroke GRID_STROKE = new BasicStroke(1f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2f, new float[] { 2f }, 0f);

	/**
	 * Caps virtualWidth at this many times the visible width, so the deepest zoom is 1024x.
	 */
	private static final int MAX_ZOOM = 1024;

	private static final Cursor CURSOR_DEFAULT = new Cursor(Cursor.DEFAULT_CURSOR);

	private static final Cursor CURSOR_HAND = new Cursor(Cursor.HAND_CURSOR);

	private static final Cursor CURSOR_MOVE = new Cursor(Cursor.MOVE_CURSOR);

	private static final Cursor CURSOR_TEXT = new Cursor(Cursor.TEXT_CURSOR);

	private static final Cursor CURSOR_RIGHT = new Cursor(Cursor.E_RESIZE_CURSOR);

	private static final Cursor CURSOR_LEFT = new Cursor(Cursor.W_RESIZE_CURSOR);

	private static final int MARGIN = 4;

	private static final int BOX_SIZE = 5;

	/**
	 * Set when traces are added, removed or shown or hidden; paintLegend rebuilds its cached
	 * legend data only while this is true, then clears it.
	 */
	private boolean tracesChanged = true;

	/**
	 * heights, layouts and colors are parallel lists with one entry per visible trace, in id
	 * order.
	 */
	private TIntList heights = new TIntArrayList(10);

	private List<TextLayout> layouts = new ArrayList<>(10);

	private List<Color> colors = new ArrayList<>(10);

	private DragListener dragListener;

	private RangeSelectListener selectListener;

	/**
	 * Pixel offset of the visible window within the virtual width, kept in [0, virtualWidth -
	 * getWidth()] by setViewPortX.
	 */
	private int viewPortX;

	/**
	 * Pixel width of the whole data range at the current zoom; it equals getWidth() when fully
	 * zoomed out.
	 */
	private int virtualWidth;

	/**
	 * Component width at the last resize, used to rescale virtualWidth and viewPortX in
	 * proportion.
	 */
	private int oldWidth;

	private class DragListener extends MouseAdapter {

		private int start;

		private boolean enabled;

		@Override
		public void mouseDragged(MouseEvent e) {
			if (enabled) {
				final int x = e.getX();
				if (x != start) {
					EventQueue.invokeLater(new Runnable() {

						@Override
						public void run() {
							// Dragging right by 10 pixels gives dx = -10, so the window moves left
							// and the content follows the mouse; start is reset so each event
							// applies only the movement since the previous one.
							int dx = start - x;
							start = x;
							setViewPortX(viewPortX + dx);
							repaint();
							xAxis.repaint();
						}
					});
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (enabled) {
				start = e.getX();
				setCursor(CURSOR_MOVE);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (enabled) {
				setCursor(CURSOR_HAND);
			}
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

	};

	private class RangeSelectListener extends MouseAdapter {

		private int start;

		private boolean enabled;

		private boolean selecting;

		@Override
		public void mouseDragged(MouseEvent e) {
			if (enabled) {
				final int s = start;
				// Clamps the pointer to [0, getWidth()] so the selection never leaves the
				// component.
				final int to = Math.min(Math.max(0, e.getX()), getWidth());
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						// Orders the two ends so that selectLeft <= selectRight whichever way the
						// mouse is dragged, and the cursor shows the drag direction.
						if (s < to) {
							selectLeft = s;
							selectRight = to;
							setCursor(CURSOR_RIGHT);
						} else {
							selectLeft = to;
							selectRight = s;
							setCursor(CURSOR_LEFT);
						}
						repaint();
					}
				});
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (enabled) {
				start = e.getX();
				selecting = true;
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (enabled) {
				selecting = false;
				final double select = selectRight - selectLeft;
				// The zoom factor is the visible width over the selected width: with width 500,
				// virtualWidth 500 and a 100-pixel selection, nWidth is 2500. nX scales the
				// selection's left edge in virtual pixels by the same factor, so the selected
				// range fills the view.
				final int nWidth = (int) Math.round(getWidth()/select * virtualWidth);
				final int maxNWidth = Math.min(nWidth, MAX_ZOOM * getWidth());
				final int nX = (int) Math.round((double) maxNWidth/virtualWidth*(selectLeft + viewPortX));
				// Clears the markers so paintSelection draws nothing until the next drag.
				selectLeft = -1;
				selectRight = -1;
				EventQueue.invokeLater(new Runnable() {

					@Override
					public void run() {
						setCursor(CURSOR_TEXT);
						// A click without a drag leaves select at 0, and this guard then skips the
						// zoom.
						if (select > 0 && maxNWidth != virtualWidth) {
							setVirtualWidth(maxNWidth);
							setViewPortX(nX);						
						}
						repaint();
						xAxis.repaint();
					}
				});
			}
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			if (!enabled)
				this.selecting = false;
		}

		public boolean isSelecting() {
			return selecting;
		}
	};

	/**
	 * Selection bounds in component pixels, with -1 meaning no selection.
	 */
	private int selectLeft = -1;
	private int selectRight = -1;

	private Axis xAxis;

	/**
	 * xLeft and xRange are the data-space left edge and width covering all visible traces, set by
	 * setXRange.
	 */
	protected double xLeft;

	protected double xRange;
	
	private SortedMap<Integer, Trace> traces = new TreeMap<>();

	public PlotArea(Rectangle bounds, Axis xAxis) {
		super(bounds);
		this.xAxis = xAxis;

		this.viewPortX = 0;
		this.virtualWidth = getWidth();
		this.oldWidth = getWidth();
		this.dragListener = new DragListener();
		this.addMouseListener(dragListener);
		this.addMouseMotionListener(dragListener);
		this.selectListener = new RangeSelectListener();
		this.addMouseListener(selectListener);
		this.addMouseMotionListener(selectListener);
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Scales both widths by the same factor to keep the zoom level and the relative
				// scroll position; resizing from 400 to 800 pixels doubles virtualWidth and
				// viewPortX.
				int nwidth = e.getComponent().getWidth();
				double factor = (double) nwidth / oldWidth;
				virtualWidth *= factor;
				viewPortX *= factor;
				oldWidth = nwidth;
			}
		});
	}
	
	/**
	 * Returns to the unzoomed view, and returns false if the view was already unzoomed.
	 */
	public boolean autoScale() {
		if (virtualWidth != getWidth()) {
			setVirtualWidth(getWidth());
			setViewPortX(0);
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean zoomIn() {
		int nWidth = Math.min(2 * virtualWidth, MAX_ZOOM * getWidth());
		if (virtualWidth != nWidth) {
			// Keeps the data point at the view centre fixed: with width 400, virtualWidth 400 and
			// viewPortX 0, centre 200 maps to 400 in the new 800-wide space, so nVX = 400 - 200 =
			// 200.
			int nVX = (int) Math.round((viewPortX + getWidth() / 2.0) * nWidth / virtualWidth
					- getWidth() / 2.0);
			setVirtualWidth(nWidth);
			setViewPortX(nVX);
			return true;
		}
		else {
			return false;
		}
	}

	public boolean zoomOut() {
		// Halves the virtual width but never below the visible width, then re-centres with the
		// same formula as zoomIn.
		int nWidth = Math.max(virtualWidth / 2, getWidth());
		if (virtualWidth != nWidth) {
			int nVX = (int) Math.round((viewPortX + getWidth() / 2.0) * nWidth / virtualWidth
					- getWidth() / 2.0);
			setVirtualWidth(nWidth);
			setViewPortX(nVX);
			return true;
		}
		else {
			return false;
		}
	}

	private void setVirtualWidth(int virtualWidth) {
		// Clamps to the range from getWidth() to MAX_ZOOM * getWidth().
		this.virtualWidth = Math.max(Math.min(
				virtualWidth, (MAX_ZOOM * getWidth())), getWidth());
	}

	private void setViewPortX(int viewPortX) {
		// The upper bound depends on virtualWidth, so setVirtualWidth must run first; the axis
		// then gets the data values at the left and right edges.
		this.viewPortX = Math.min(Math.max(viewPortX, 0), virtualWidth - getWidth());
		xAxis.setRange(translateX(0), translateX(getWidth()));
	}

	private void setXRange() {
		// Takes the union of the visible traces' min and max x. If no trace is visible, or the
		// bounds are NaN or inverted, the previous range is kept.
		double from = Double.POSITIVE_INFINITY, to = Double.NEGATIVE_INFINITY;
		for (int key : traces.keySet()) {
			Trace trace = traces.get(key);
			if (trace.isVisible()) {
				from = Math.min(traces.get(key).getMinX(), from);
				to = Math.max(traces.get(key).getMaxX(), to);
			}
		}
		if (Double.isInfinite(from) || Double.isInfinite(to) || Double.isNaN(from)
				|| Double.isNaN(to) || to < from) {
			return;
		}

		this.xLeft = from;
		this.xRange = to - from;
		xAxis.setRange(from, to);
	}

	public void setPanEnabled(boolean enabled) {
		// Turning panning on turns range selection off, so at most one listener reacts to the
		// mouse.
		this.dragListener.setEnabled(enabled);
		if (enabled) {
			this.selectListener.setEnabled(false);
			setCursor(CURSOR_HAND);
		} else {
			setCursor(CURSOR_DEFAULT);
		}
	}

	public void setRangeSelectEnabled(boolean enabled) {
		// Turning range selection on turns panning off, the mirror of setPanEnabled.
		this.selectListener.setEnabled(enabled);
		if (enabled) {
			this.dragListener.setEnabled(false);
			setCursor(CURSOR_TEXT);
		} else {
			setCursor(CURSOR_DEFAULT);
		}
	}

	public boolean addAnnotations(int id, List<Annotation> annotations) {
		Trace trace = traces.get(id);
		if (trace != null) {
			trace.addAnnotations(annotations);
			return true;
		} else {
			return false;
		}
	}

	public boolean setAnnotationsVisible(int id, boolean visible) {
		Trace trace = traces.get(id);
		if (trace != null) {
			trace.setAnnotationsVisible(visible);
			return true;
		} else {
			return false;
		}
	}

	public void addTrace(int id, Trace trace) {
		// Gives the trace a reference to this plot area before it is stored.
		trace.setPlotArea(PlotArea.this);
		this.traces.put(id, trace);
		// Recomputes the data range from all visible traces, then resets to the unzoomed view.
		setXRange();
		autoScale();
		tracesChanged = true;
	}
	
	public boolean removeTrace(int id) {
		if (traces.remove(id) != null) {
			setXRange();
			// Re-clamps the current offset and refreshes the axis against the recomputed range.
			setViewPortX(viewPortX);
			tracesChanged = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean setTraceVisible(int id, boolean visible) {
		Trace trace = traces.get(id);
		if (trace != null) {
			trace.setVisible(visible);
			tracesChanged = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts data x to a pixel: with xLeft 0, xRange 100, virtualWidth 1000 and viewPortX 200, x
	 * = 50 gives 500 - 200 = 300. The int overload below reverses this mapping.
	 */
	public int translateX(double x) {
		return (int) Math.round(((x - xLeft) * virtualWidth/xRange) - viewPortX);
	}

	public double translateX(int x) {
		return ((x + viewPortX) * xRange/virtualWidth) + xLeft;
	}

	/**
	 * Reads y as a fraction of the height, with 0 at the bottom and 1 at the top, and draws
	 * negative values at the bottom; y = 0.5 on a 200-pixel height gives 100.
	 */
	public int translateY(double y) {
		return (int) Math.round(getHeight() - Math.max(y, 0) * getHeight());
	}

	/**
	 * Cached legend metrics, rebuilt by paintLegend only while tracesChanged is set.
	 */
	int textWidth = 0;
	
	int legendHeight = MARGIN;

	@Override
	public void paintBuffer(Graphics2D g, Rectangle clip) {
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		// Paint order puts the grid beneath the traces, with the selection and the legend drawn on
		// top.
		paintGrid(g, clip);
		paintTraces(g, clip);
		paintSelection(g);
		paintLegend(g);
	}
	
	private void paintLegend(Graphics2D g) {
		if (traces.size() == 0) {
			return;
		}
		
		if (tracesChanged) {
			textWidth = 0;
			legendHeight = MARGIN;
			heights.clear();
			layouts.clear();
			colors.clear();
			for (int id : traces.keySet()) {
				Trace trace = traces.get(id);
				if (!trace.isVisible()) {
					continue;
				}
				TextLayout layout = new TextLayout(trace.getLabel(), PlotArea.FONT_LABEL,
						g.getFontRenderContext());
				// The widest label sets the box width, and legendHeight adds each label height
				// plus MARGIN.
				textWidth = Math.max(textWidth, (int) layout.getBounds().getWidth());
				
				heights.add((int) layout.getBounds().getHeight());
				legendHeight += heights.get(heights.size() - 1) + MARGIN;
				
				layouts.add(layout);
				colors.add(trace.getColor());
			}
			
			tracesChanged = false;
		}
		
		// When every trace is hidden, no legend is drawn.
		if (heights.size() == 0) {
			return;
		}
		
		int width = getWidth();
		
		g.setColor(g.getBackground());
		// The box's right edge lies at width - 8: its left is width - textWidth - 16 - BOX_SIZE
		// and its width is textWidth + 8 + BOX_SIZE.
		g.fillRect(width - textWidth - 16 - BOX_SIZE, MARGIN, textWidth + 8 + BOX_SIZE, legendHeight);
		
		g.setColor(Color.BLACK);
		g.drawRect(width - textWidth - 16 - BOX_SIZE, MARGIN, textWidth + 8 + BOX_SIZE, legendHeight);
		
		int y = 8;
		for (int i = 0; i < heights.size(); i++) {
			g.setColor(colors.get(i));
			// Centres the colour swatch vertically on the label, whose baseline is drawn at y plus
			// the label height.
			g.fillRect(width - textWidth - 12 - BOX_SIZE, y + heights.get(i)/2 - BOX_SIZE/2, BOX_SIZE, BOX_SIZE);
			
			g.setColor(Color.BLACK);
			layouts.get(i).draw(g, width - textWidth - 12, y + heights.get(i));
			
			y += MARGIN + heights.get(i);
		}
		
	}

	private void paintSelection(Graphics2D g) {
		if (selectListener.isSelecting() && selectLeft > -1 && selectRight > -1
				&& selectLeft <= selectRight) {
			Stroke orig = g.getStroke();
			g.setColor(Color.BLACK);
			// The -1 keeps the right and bottom edges inside the selection and the component.
			g.drawRect(selectLeft, 0, selectRight - selectLeft - 1, getHeight() - 1);
			g.setStroke(orig);
		}
	}

	private void paintGrid(Graphics2D g, Rectangle clip) {
		int height = getHeight();
		Stroke orig = g.getStroke();
		g.setStroke(GRID_STROKE);
		g.setColor(Color.LIGHT_GRAY);
		// Lines lie at the top and at every 20% of the height, with none at the bottom edge, and
		// each spans only the clip width.
		int y1 = (int) Math.round(0.2 * height);
		int y2 = (int) Math.round(0.4 * height);
		int y3 = (int) Math.round(0.6 * height);
		int y4 = (int) Math.round(0.8 * height);
		g.drawLine(clip.x, 0, clip.x + clip.width, 0);
		g.drawLine(clip.x, y1, clip.x + clip.width, y1);
		g.drawLine(clip.x, y2, clip.x + clip.width, y2);
		g.drawLine(clip.x, y3, clip.x + clip.width, y3);
		g.drawLine(clip.x, y4, clip.x + clip.width, y4);
		g.setStroke(orig);
	}

	private void paintTraces(Graphics2D g, Rectangle clip) {
		for (int id : traces.keySet()) {
			Trace trace = traces.get(id);
			if (trace.isVisible()) {
				trace.paint(g, clip);
			}
		}
		
	}

}
