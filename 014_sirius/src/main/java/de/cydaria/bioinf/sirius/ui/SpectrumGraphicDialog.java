/*
 * Builds a dialog that plots one or more peak lists as an XY chart of mass against abundance, with
 * a column of controls on the right. Each constructor turns its peaks into XYSeries in one
 * XYSeriesCollection and then calls init, which creates the chart through createChart and adds a
 * log/linear toggle and two combo boxes listing the series keys. The combo boxes are filled in the
 * dataset's series order, so a selected index addresses the same series in the chart renderer when
 * its colour or shape is changed. Labels come from a resource bundle of the application, loaded
 * once per class.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import org.apache.commons.logging.Log;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.util.ResourceBundleWrapper;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;

public class SpectrumGraphicDialog extends DefaultDialog {

    /* ========================== Private variables ========================== */

    private Log log = ComponentManager.getLogManager().getLog(getClass());

    private List<Element> usedLabels;

    private List<DefaultGraphCell> cells;
    private List<DefaultEdge> edges;

    /**
     * Toggle whose selected state tracks which range axis is shown: selected means logarithmic.
     */
    private JToggleButton btnLogScaleAxis;
    private JComboBox btnSeriesColor;
    private JComboBox btnSeriesShape;

    private JPanel pnlGraph;
    /**
     * Chart built in init and shared by every listener, which replace its range axis or change its
     * renderer's paint and shape.
     */
    private JFreeChart jfreechart;

    /**
     * Preferred size of the chart panel in pixels.
     */
    private static final int preferredWidth = 800;
    private static final int preferredHeight = 500;

    //declare and instantiate a variable LocalizationResources
    protected static ResourceBundle localizationResources = ResourceBundleWrapper.getBundle("org.jfree.chart.editor.LocalizationBundle");
    /**
     * Supplies the SeriesColorChange, SeriesColor, SeriesShapeChange and SeriesShape texts;
     * ResourceBundle.getString throws MissingResourceException when a key is absent.
     */
    protected static ResourceBundle localizationResourcesOwn = ResourceBundleWrapper.getBundle("de.cydaria.bioinf.sirius.ui.JFreeChartEditor.LocalizationBundleOwn");

    /* ========================== Constructors ========================== */

    void init(XYSeriesCollection dataset) {
        String title = "Mass Spectrum";

        JPanel pnlContent = new JPanel();
        // The chart must exist before the controls, since their listeners read jfreechart.
        jfreechart = createChart(dataset, title);

        ChartPanel chartPanel = new ChartPanel(jfreechart);
        pnlContent.add(chartPanel);
        chartPanel.setPreferredSize(new Dimension(preferredWidth, preferredHeight));

        // Seven rows, one for each component added below: toggle, spacer, colour label, colour
        // box, spacer, shape label, shape box.
        GridLayout layout = new GridLayout(7,1);
        layout.setVgap(5);
        JPanel right = new JPanel(layout);

        // create log scale button
        btnLogScaleAxis = new JToggleButton(new AbstractCustomAction("As log scale axis", 'L') {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The state after the click decides: once selected, the log axis is shown and the
                // label offers the way back to linear. Each branch replaces the range axis,
                // announces the change to the chart and repacks the dialog to fit.
                if (btnLogScaleAxis.isSelected()) {
                    btnLogScaleAxis.setText("As linear scale axis");
                    switchLogScaleAxis();
                    jfreechart.fireChartChanged();
                    getInstance().pack();
                } else {
                    btnLogScaleAxis.setText("As log scale axis");
                    switchLinearScaleAxis();
                    jfreechart.fireChartChanged();
                    getInstance().pack();
                }
            }

        });
        right.add(btnLogScaleAxis);

        right.add(new JLabel()); // spacer

        // create modifier to change series color
        List<String> series = new ArrayList<String>();
        // Series names are collected in dataset order, so combo index i is series index i for the
        // renderer.
        List<XYSeries> seriesList = dataset.getSeries();
        for (XYSeries s : seriesList) {
            series.add(s.getKey().toString());
        }
        JLabel info = new JLabel(localizationResourcesOwn.getString("SeriesColorChange"));
        right.add(info);
        btnSeriesColor = new JComboBox(series.toArray());
        // The listener fires on every selection change, so choosing a series opens the colour
        // chooser at once.
        btnSeriesColor.addActionListener(new AbstractCustomAction("SeriesColorChange", 'C') {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                JPanel pnlColor = new JPanel();
                // The chooser starts at the series' current paint, cast to Color; it returns null
                // on cancel, which leaves the paint unchanged.
                Color color = JColorChooser.showDialog(pnlColor, localizationResourcesOwn.getString("SeriesColor")+ " " + btnSeriesColor.getSelectedItem(), (Color)jfreechart.getXYPlot().getRenderer().getSeriesPaint(btnSeriesColor.getSelectedIndex()));
                if (color != null) {
                    jfreechart.getXYPlot().getRenderer().setSeriesPaint(btnSeriesColor.getSelectedIndex(), color);
                }
            }
        });
        right.add(btnSeriesColor);

        right.add(new JLabel());
        
        // create modifier to change series shape
        info = new JLabel(localizationResourcesOwn.getString("SeriesShapeChange"));
        right.add(info);
        btnSeriesShape = new JComboBox(series.toArray());
        btnSeriesShape.addActionListener(new AbstractCustomAction("SeriesShapeChange", 'S') {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                DefaultDrawingSupplier.createStandardSeriesShapes();

                JPanel pnlShape = new JPanel();
                pnlShape.setBackground(Color.WHITE);
                // The shape dialog is made visible before it is filled; the pack at the end sizes
                // it to the radio buttons.
                final JDialog d = new JDialog();
                d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                d.setTitle(localizationResourcesOwn.getString("SeriesShape")+ " " + btnSeriesShape.getSelectedItem());
                d.setLocationRelativeTo(null);
                d.setVisible(true);
                d.getContentPane().add(pnlShape, BorderLayout.PAGE_END);
                
                ButtonGroup bg = new ButtonGroup();
                int index = 0;
                // One radio button per standard JFreeChart series shape; the icon key is "Shape"
                // plus the index, so Shape0, Shape1 and so on must follow the order of
                // createStandardSeriesShapes.
                for (final Shape s : Arrays.asList(DefaultDrawingSupplier.createStandardSeriesShapes())) {
                    URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("Shape" + index);
                    Icon icon = new ImageIcon(iconUrl);
                    JRadioButton rb = new JRadioButton(icon);
                    rb.setBackground(Color.WHITE);
                    rb.addActionListener(new AbstractCustomAction(s.toString(), 'S') {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            // Applies the shape to the series selected in the combo box at click
                            // time, redraws the chart and closes the shape dialog.
                            jfreechart.getXYPlot().getRenderer().setSeriesShape(btnSeriesShape.getSelectedIndex(), s);
                            jfreechart.fireChartChanged();
                            d.dispose();
                        }
                    });
                    bg.add(rb);
                    pnlShape.add(rb);
                    index++;
                }
                d.pack();
            }
        });
        right.add(btnSeriesShape);
        
        
        pnlContent.add(right);

        // The controls column sits beside the chart, and pack sizes the dialog around the chart's
        // preferred size.
        add(pnlContent);
        pack();
    }

    /**
     * <p>Class Constructor
     * @param parentFrame
     * @param measuredPeaks
     */
    public SpectrumGraphicDialog(final JFrame parentFrame, List<Peak> measuredPeaks) {
        // A single peak list becomes one series named "measured".
        super(parentFrame, "Graphic Spectrum", false);
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries measuredPattern = createPeakPattern("measured", measuredPeaks);
        dataset.addSeries(measuredPattern);

        init(dataset);
    }

    /**
     * <p>Class Constructor
     * @param parentFrame
     * @param measuredPeakSeries
     */
    public SpectrumGraphicDialog(final JFrame parentFrame, Map<String, List<Peak>> measuredPeakSeries) {
        super(parentFrame, "Graphic Spectrum", false);
        XYSeriesCollection dataset = new XYSeriesCollection();
        // One series per map entry, named by its key, in the map's iteration order, which also
        // sets the order in both combo boxes.
        for (Map.Entry<String, List<Peak>> entry : measuredPeakSeries.entrySet()) {
            XYSeries pattern = createPeakPattern(entry.getKey(), entry.getValue());
            dataset.addSeries(pattern);
        }
        init(dataset);
    }

    private XYSeries createPeakPattern(String title, List<Peak> peaks) {
        // An XYSeries made with only a key sorts its points by x and allows duplicate x values, so
        // points are ordered by mass whatever the list order; an empty list gives an empty series.
        XYSeries pattern = new XYSeries(title);
        Iterator<Peak> iter = peaks.iterator();
        while (iter.hasNext()) {
            Peak peak = iter.next();

            pattern.add(peak.getMass(), peak.getAbundance());
        }
        return pattern;
    }

    private void switchLogScaleAxis() {
        XYPlot plot = jfreechart.getXYPlot();

        // A new axis is made on every switch, so its range is computed again automatically from
        // the data.
        LogarithmicAxis logarithmicAxis = new LogarithmicAxis("abundance");
        plot.setRangeAxis(logarithmicAxis);
    }

    private void switchLinearScaleAxis() {
        XYPlot plot = jfreechart.getXYPlot();

        NumberAxis rangeAxis = new NumberAxis("abundance");
        plot.setRangeAxis(rangeAxis);
    }

    private JFreeChart createChart(XYDataset xydataset, String title) {
        // Arguments after the orientation turn on the legend and tool tips and turn off URLs.
        JFreeChart jfreechart = ChartFactory.createXYLineChart(
            title,
            "mass",
            "abundance",
            xydataset,
            PlotOrientation.VERTICAL,
            true,
            true, // show tooltips?
            false // show URLs?
        );

        // set the background color for the chart...
        jfreechart.setBackgroundPaint(Color.white);
        // get a reference to the plot for further customisation...
        XYPlot plot = jfreechart.getXYPlot();
        plot.setBackgroundPaint(Color.lightGray);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.white);

        // Draw shapes and lines
        XYLineAndShapeRenderer renderer = new IsotopePatternLineAndShapeRenderer(true);

        // Replaces the factory's default renderer, so the colour and shape changes from the combo
        // boxes act on this renderer.
        plot.setRenderer(renderer);
        return jfreechart;
    }
    /**
     * Gives the anonymous action classes a handle on the dialog, because inside them this is the
     * action itself.
     */
    private DefaultDialog getInstance() {
        return this;
    }
}
