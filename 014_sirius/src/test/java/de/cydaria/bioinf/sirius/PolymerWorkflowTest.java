/*
 * Tests run in @Order sequence against one program instance from the base class and build on each
 * other. The PEG project that the wizard creates in the first test is the one whose tables,
 * spectra and CSV export the next tests check. The save test then deletes both projects and loads
 * PEG back, and later tests work on a demo project that ends up as root child 1. Private helpers
 * find table rows and columns by text, answer the file chooser, and collect components
 * recursively. Results are checked on the domain objects held by tree nodes.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.ProjectSettings;
import de.cydaria.bioinf.sirius.ui.EndgroupCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.preferences.PolymerAlgorithmSettingsPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the polymer workflow in the running program: a new project from a hand-made peak list
 * of sodiated polyethylene glycol (HO-(C2H4O)n-H + Na, n = 4..17, 44.026 Da apart, with two
 * noise peaks), its ion series and sum formulas, the result tables, the spectrum, the CSV export,
 * saving and loading the project, and the demo data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PolymerWorkflowTest extends ProgramTest {

    /** Selects the row whose column shows the text, then right-clicks it and picks the item. */
    private static void popupOnRow(JTable table, int column, String text, String item) {
        // The lambda yields the index of the first row whose cell in the column, taken as text,
        // equals the wanted text, or null while no row matches.
        int row = Gui.waitFor("row " + text, () -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if (text.equals(String.valueOf(table.getValueAt(r, column)))) {
                    return r;
                }
            }
            return null;
        });
        // The row is selected first, then a right-click 2 pixels inside that cell's rectangle
        // opens the table's popup, whose item is then clicked by its label.
        Gui.run(() -> {
            table.setRowSelectionInterval(row, row);
            java.awt.Rectangle cell = table.getCellRect(row, column, true);
            Gui.mouse(table, cell.x + 2, cell.y + 2, MouseEvent.BUTTON3, 1);
        });
        Gui.click(Gui.popupItem(item));
    }

    /**
     * Index of the column whose header equals the text, looked up on the EDT. A missing header
     * fails the test with an AssertionError instead of returning -1.
     */
    private static int column(JTable table, String header) {
        return Gui.onEdt(() -> {
            for (int c = 0; c < table.getColumnCount(); c++) {
                if (header.equals(table.getColumnName(c))) {
                    return c;
                }
            }
            throw new AssertionError("no column " + header);
        });
    }

    /** Picks the file in the showing file chooser and approves it. */
    private static void choose(File file) {
        // Sets the file and approves it on the EDT, as a user picking it would, so the dialog's
        // caller goes on with that file.
        JFileChooser chooser = Gui.fileChooser();
        Gui.run(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** All components of the type below the container, in layout order. */
    private static <T extends java.awt.Component> List<T> all(java.awt.Container root, Class<T> type) {
        // Walks the tree depth-first. Each match is added before the matches inside it, so the
        // order follows the component tree, and the root itself is never included.
        List<T> found = new ArrayList<>();
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof java.awt.Container) {
                found.addAll(all((java.awt.Container) c, type));
            }
        }
        return found;
    }

    /**
     * The sodiated PEG peak list from the test class path, read as UTF-8; the wizard test writes
     * it to a file and imports it.
     */
    private static String peakList() throws Exception {
        return new String(PolymerWorkflowTest.class.getResourceAsStream("/peg_sodium.txt").readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Casts every candidate to DefaultDecomposition, whose getSequence gives the sum formula text
     * compared in the asserts.
     */
    private static List<String> sequences(List<Decomposition> decompositions) {
        List<String> sequences = new ArrayList<>();
        for (Decomposition d : decompositions) {
            sequences.add(((DefaultDecomposition) d).getSequence());
        }
        return sequences;
    }

    @Test
    @Order(1)
    void newProjectFindsTheSeriesAndItsFormulas() throws Exception {
        // endgroup defaults of their own (as from the Preferences): C, H, N, O
        ProjectSettings settings = ComponentManager.getProjectSettings();
        // Three parallel lists, matched by index: C 0..20, H 0..40, N 0..2, O 0..20. The new run
        // must take these as its endgroup alphabet and bounds.
        settings.setDecompositionEndgroupAlphabetSymbols(List.of("C", "H", "N", "O"));
        settings.setDecompositionEndgroupAlphabetMinimas(List.of(0, 0, 0, 0));
        settings.setDecompositionEndgroupAlphabetMaximas(List.of(20, 40, 2, 20));
        Gui.click(Gui.menuItem(bar, "File", "New", "Polymer Project"));
        // The wizard window and its fields and buttons are found by component name, not by label.
        JDialog wizard = (JDialog) Gui.window("polymer wizard", w -> "wizard".equals(w.getName()));
        JTextField name = Gui.named(wizard, JTextField.class, "projectName");
        Gui.run(() -> name.setText("PEG"));
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        AbstractButton finish = Gui.named(wizard, AbstractButton.class, "finish");
        // name, mass spectrometer settings, algorithm settings, then the peak list
        JTextArea peaks = null;
        // Clicks Next until a showing text area, the peak list page, appears, with at most four
        // lookups. On the algorithm page, the "Use this as default" box is ticked before moving
        // on.
        for (int page = 0; page < 4 && peaks == null; page++) {
            peaks = Gui.onEdt(() -> Gui.find(wizard, JTextArea.class, t -> t.isShowing()));
            if (peaks == null) {
                // the algorithm settings are kept as defaults
                PolymerAlgorithmSettingsPanel algorithm = Gui.onEdt(() -> Gui.find(wizard, PolymerAlgorithmSettingsPanel.class, p -> p.isShowing()));
                if (algorithm != null) {
                    Gui.run(() -> Gui.find(algorithm, JCheckBox.class, b -> b.getText().startsWith("Use this as default")).setSelected(true));
                }
                Gui.waitFor("next enabled", next::isEnabled);
                Gui.click(next);
                // A short pause lets the next page come up before the next lookup.
                Gui.sleep(300);
            }
        }
        // Null here means the peak list page was not reached within four steps.
        assertNotNull(peaks);
        // an empty peak list is refused
        JLabel problem = Gui.named(wizard, JLabel.class, "problem");
        // With an empty text area, Finish is disabled and the problem label names the cause.
        assertFalse(Gui.onEdt(finish::isEnabled));
        assertEquals("No peaklist entered!", Gui.onEdt(problem::getText));
        // text that holds no peak is refused as well
        JTextArea area = peaks;
        Gui.run(() -> area.setText("mass abundance"));
        Gui.waitFor("no peaks found", () -> "No peaks found in the peaklist!".equals(problem.getText()));
        assertFalse(Gui.onEdt(finish::isEnabled));
        // the peak list loaded from a file (as typed in, one "mass abundance" line per peak)
        File file = new File(Files.createDirectories(home.toPath().resolve("peaks")).toFile(), "peg_sodium.txt");
        // The resource is written under home/peaks and picked through the browse button, which is
        // found by its tool tip. The text area must then begin with the file's first two lines.
        Files.writeString(file.toPath(), peakList());
        Gui.click(Gui.waitFor("browse", () -> Gui.find(wizard, AbstractButton.class, b -> "Select file to import data from".equals(b.getToolTipText()))));
        choose(file);
        Gui.waitFor("peaks loaded", () -> area.getText().startsWith("217.1046 135.3\n261.1309 249.4\n"));
        Gui.waitFor("finish enabled", finish::isEnabled);
        Gui.click(finish);

        // Finishing starts the analysis; the series node, then its endgroup node, appear in the
        // tree once it has run.
        ProjectTreeNode seriesNode = Gui.waitFor("series found", () -> node(root(), ProjectTreeNode.HOMOLOGUES_SERIES_NODE));
        Gui.waitFor("endgroup found", () -> node(seriesNode, ProjectTreeNode.ENDGROUP_NODE));
        Project project = (Project) node(root(), ProjectTreeNode.PROJECT_NODE).getUserObject();
        assertEquals("PEG", project.getName());
        // 16 peaks: the 14 PEG members for n = 4..17 plus the two noise peaks.
        assertEquals(16, project.getPeaks().size());
        assertTrue(project.getMsSettings().isIonizationModePositive());
        PolymerRun run = (PolymerRun) node(root(), ProjectTreeNode.RUN_NODE).getUserObject();
        // The monomer alphabet stays C, H, O, while the endgroup alphabet and the N maximum of 2
        // come from the settings set at the start of this test. Those settings are also written to
        // the workspace settings file.
        assertEquals("[C, H, O]", run.getAlgorithmSettings().getAlphabet().getNames().toString());
        assertEquals("[C, H, N, O]", run.getAlgorithmSettings().getEndgroupAlphabet().getNames().toString());
        assertEquals(2, run.getAlgorithmSettings().getEndgroupBoundaries().getMaximum("N"));
        String saved = Files.readString(new File(home, "workspace/" + AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName")).toPath());
        // Whitespace is stripped, so the XML check does not depend on line breaks or indentation.
        assertTrue(saved.replaceAll("\\s", "").contains("<decompositionEndgroupAlphabetSymbols><string>C</string><string>H</string><string>N</string><string>O</string>"), saved);
        assertEquals(1, run.getHomologuesSeriesList().size());
        HomologuesSeries series = run.getHomologuesSeriesList().get(0);
        // One series repeating every 44.026 Da within 0.001. C2H4O fits: 2 × 12 + 4 × 1.00783 +
        // 15.99491 ≈ 44.026.
        assertEquals(44.026, series.getMonomerMass(), 0.001);
        assertTrue(sequences(series.getMonomerDecompositions()).contains("C2H4O"), sequences(series.getMonomerDecompositions()).toString());
        Endgroup endgroup = series.getEndgroups().get(0);
        // All 14 series members belong to the endgroup; the two noise peaks do not.
        assertEquals(14, endgroup.getPeaks().size());
        // Prints each modification with its formulas for diagnosis, and sets the flag once any
        // modification naming Na lists H2O, the HO- and -H ends of HO-(C2H4O)n-H.
        boolean waterWithSodium = false;
        for (Map.Entry<MassSpectrometerModification, List<Decomposition>> e : endgroup.getDecompositions().entrySet()) {
            System.out.println(e.getKey() + " -> " + sequences(e.getValue()));
            waterWithSodium |= e.getKey().toString().contains("Na") && sequences(e.getValue()).contains("H2O");
        }
        assertTrue(waterWithSodium);
    }

    @Test
    @Order(2)
    void resultTablesSelectCandidatesAndShowSpectra() {
        // Works on the series and endgroup that the previous test created.
        ProjectTreeNode seriesNode = node(root(), ProjectTreeNode.HOMOLOGUES_SERIES_NODE);
        HomologuesSeries series = (HomologuesSeries) seriesNode.getUserObject();
        // double-click: the table of monomer candidates
        clickNode(seriesNode, MouseEvent.BUTTON1, 2);
        HomologuesSeriesCandidatesPanel seriesPanel = Gui.waitFor("series table", () -> Gui.find(frame.getContentPane(), HomologuesSeriesCandidatesPanel.class, p -> p.isShowing()));
        JTable seriesTable = Gui.waitFor("table", () -> Gui.find(seriesPanel, JTable.class, t -> true));
        // Selecting the C2H4O row through the table popup sets the series' chosen monomer, and the
        // tree node's text must then include that formula.
        popupOnRow(seriesTable, column(seriesTable, "sum formula"), "C2H4O", "Select");
        Gui.waitFor("monomer selected", () -> series.getSelectedMonomerDecomposition() != null);
        assertEquals("C2H4O", ((DefaultDecomposition) series.getSelectedMonomerDecomposition()).getSequence());
        assertTrue(Gui.onEdt(() -> seriesNode.toString()).contains("C2H4O"), seriesNode.toString());

        // the endgroup from the popup of its node: water with sodium
        ProjectTreeNode endgroupNode = node(seriesNode, ProjectTreeNode.ENDGROUP_NODE);
        Endgroup endgroup = (Endgroup) endgroupNode.getUserObject();
        // A right-click on the endgroup node offers Show results, which opens the endgroup
        // candidate table.
        clickNode(endgroupNode, MouseEvent.BUTTON3, 1);
        Gui.click(Gui.popupItem("Show results"));
        EndgroupCandidatesPanel endgroupPanel = Gui.waitFor("endgroup table", () -> Gui.find(frame.getContentPane(), EndgroupCandidatesPanel.class, p -> p.isShowing()));
        JTable endgroupTable = Gui.waitFor("table", () -> Gui.find(endgroupPanel, JTable.class, t -> true));
        popupOnRow(endgroupTable, column(endgroupTable, "sum formula"), "H2O", "Select");
        Gui.waitFor("endgroup selected", () -> endgroup.getSelectedDecomposition() != null);
        assertEquals("H2O", ((DefaultDecomposition) endgroup.getSelectedDecomposition()).getSequence());
        assertTrue(endgroup.getModification().toString().contains("Na"));
        assertTrue(Gui.onEdt(() -> endgroupNode.toString()).contains("H2O"), endgroupNode.toString());

        // spectra of the run, the series (one coloured series per endgroup) and the endgroup
        for (TreeNode target : new TreeNode[]{node(root(), ProjectTreeNode.RUN_NODE), seriesNode, endgroupNode}) {
            select(target);
            Gui.click(Gui.menuItem(bar, "Project", "Show Spectrum"));
            JDialog dialog = Gui.dialog("Graphic Spectrum");
            ChartPanel chart = Gui.waitFor("chart", () -> Gui.find(dialog, ChartPanel.class, c -> true));
            XYPlot plot = chart.getChart().getXYPlot();
            // The run's spectrum plots all 16 peaks, while the series and endgroup spectra plot
            // the 14 assigned ones. Only the series chart is checked for one data series per
            // endgroup.
            int points = target == node(root(), ProjectTreeNode.RUN_NODE) ? 16 : 14;
            assertEquals(points, plot.getDataset().getItemCount(0));
            if (target == seriesNode) {
                assertEquals(series.getEndgroups().size(), plot.getDataset().getSeriesCount());
            }
            // The same button switches the range axis between logarithmic and linear and relabels
            // itself each time; the dialog is disposed before the next target.
            AbstractButton scale = Gui.button(dialog, "As log scale axis");
            Gui.click(scale);
            Gui.waitFor("log axis", () -> plot.getRangeAxis() instanceof LogarithmicAxis);
            assertEquals("As linear scale axis", Gui.onEdt(scale::getText));
            Gui.click(scale);
            Gui.waitFor("linear axis", () -> !(plot.getRangeAxis() instanceof LogarithmicAxis));
            Gui.run(dialog::dispose);
        }
    }

    @Test
    @Order(3)
    void seriesIsExportedAsCsvIntoTheChosenFolder() throws Exception {
        // The chooser is given folder/peg with no extension, and the export must produce peg.csv.
        File folder = Files.createDirectories(home.toPath().resolve("exports")).toFile();
        ProjectTreeNode seriesNode = node(root(), ProjectTreeNode.HOMOLOGUES_SERIES_NODE);
        clickNode(seriesNode, MouseEvent.BUTTON3, 1);
        Gui.click(Gui.popupItem("Export as CSV"));
        choose(new File(folder, "peg"));
        File csv = new File(folder, "peg.csv");
        Gui.waitFor("csv written", csv::isFile);
        // A short pause after the file first appears, before it is read.
        Gui.sleep(200);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(",\"C2H4O + H2O + (Na)+\"", lines.get(0));
        assertEquals("Da,Int", lines.get(1));
        assertEquals(2 + 14, lines.size());
        assertEquals("\"217.1046\",\"135.3\"", lines.get(2));
    }

    @Test
    @Order(4)
    void projectsAreSavedAndLoadedFromTheChosenFile() throws Exception {
        // A name without an extension is saved as peg.wsp.
        File folder = Files.createDirectories(home.toPath().resolve("saved")).toFile();
        Gui.click(Gui.menuItem(bar, "File", "Save Projects"));
        choose(new File(folder, "peg"));
        File wsp = new File(folder, "peg.wsp");
        Gui.waitFor("wsp written", wsp::isFile);
        Gui.sleep(200);

        // a second project later: the next save holds both (no stale list)
        Gui.click(Gui.menuItem(bar, "Help", "Import Demo Data", "Polymer MS"));
        Gui.waitFor("demo project", () -> root().getChildCount() == 2);
        Gui.click(Gui.menuItem(bar, "File", "Save Projects"));
        // A name that already ends in .wsp is written as given.
        choose(new File(folder, "both.wsp"));
        File both = new File(folder, "both.wsp");
        Gui.waitFor("second wsp written", both::isFile);
        Gui.sleep(200);
        assertTrue(Files.readString(both.toPath()).contains("PEG 600 (demo)"));

        // remove both projects (deleting the single run of a project asks to delete the project
        // too), then load the first file back
        for (int i = 0; i < 2; i++) {
            // Each pass deletes the run of the first remaining project and confirms the project
            // deletion. It then waits for one child fewer: 1 after the first pass, 0 after the
            // second.
            select(node(root().getChildAt(0), ProjectTreeNode.RUN_NODE));
            Gui.click(Gui.menuItem(bar, "Edit", "Delete"));
            JDialog confirm = Gui.dialog("Confirm Delete");
            Gui.click(Gui.button(confirm, "Yes"));
            int left = 1 - i;
            Gui.waitFor("project deleted", () -> root().getChildCount() == left);
        }
        // Loading peg.wsp must restore only the PEG project, with its run pointing to that same
        // project object and the C2H4O monomer chosen earlier.
        Gui.click(Gui.menuItem(bar, "File", "Load Projects"));
        choose(wsp);
        Gui.waitFor("project loaded", () -> root().getChildCount() == 1);
        Project project = (Project) node(root(), ProjectTreeNode.PROJECT_NODE).getUserObject();
        assertEquals("PEG", project.getName());
        PolymerRun run = (PolymerRun) node(root(), ProjectTreeNode.RUN_NODE).getUserObject();
        assertTrue(run.getProject() == project);
        HomologuesSeries series = run.getHomologuesSeriesList().get(0);
        assertEquals("C2H4O", ((DefaultDecomposition) series.getSelectedMonomerDecomposition()).getSequence());
        assertNotNull(Gui.waitFor("series node", () -> node(root(), ProjectTreeNode.HOMOLOGUES_SERIES_NODE)));
    }

    @Test
    @Order(5)
    void demoDataShowTheEthyleneGlycolSeries() {
        // The demo project becomes root child 1, after the reloaded PEG, and Run > Find ion series
        // on its run builds the series.
        Gui.click(Gui.menuItem(bar, "Help", "Import Demo Data", "Polymer MS"));
        Gui.waitFor("demo project", () -> root().getChildCount() == 2);
        TreeNode demo = root().getChildAt(1);
        assertEquals("PEG 600 (demo)", ((Project) ((ProjectTreeNode) demo).getUserObject()).getName());
        select(node(demo, ProjectTreeNode.RUN_NODE));
        Gui.click(Gui.menuItem(bar, "Project", "Run ...", "Find ion series"));
        ProjectTreeNode seriesNode = Gui.waitFor("demo series", () -> node(demo, ProjectTreeNode.HOMOLOGUES_SERIES_NODE));
        PolymerRun run = (PolymerRun) node(demo, ProjectTreeNode.RUN_NODE).getUserObject();
        assertEquals(1, run.getHomologuesSeriesList().size());
        HomologuesSeries series = (HomologuesSeries) seriesNode.getUserObject();
        assertEquals(44.026, series.getMonomerMass(), 0.001);
        assertTrue(sequences(series.getMonomerDecompositions()).contains("C2H4O"));
        // the sodium and the potassium adducts, each 13 peaks; the three phthalate background
        // peaks stay unassigned
        assertEquals(2, series.getEndgroups().size());
        for (Endgroup endgroup : series.getEndgroups()) {
            assertEquals(13, endgroup.getPeaks().size());
        }
        assertEquals(3, series.getUnassignedPeaks().size());
    }

    @Test
    @Order(6)
    void findSumFormulaComputesTheCandidatesOfASeriesAgain() {
        TreeNode demo = root().getChildAt(1);
        ProjectTreeNode seriesNode = node(demo, ProjectTreeNode.HOMOLOGUES_SERIES_NODE);
        HomologuesSeries series = (HomologuesSeries) seriesNode.getUserObject();
        // Candidates are cleared on the model first, so the run below must compute them again
        // instead of showing the old ones.
        series.setMonomerDecompositions(new ArrayList<>());
        for (Endgroup endgroup : series.getEndgroups()) {
            endgroup.setDecompositions(new java.util.TreeMap<>());
        }
        select(seriesNode);
        Gui.click(Gui.menuItem(bar, "Project", "Run ...", "Find sum formula"));
        // The last endgroup having candidates is taken as the sign that the run has finished.
        Gui.waitFor("endgroup candidates", () -> !series.getEndgroups().get(series.getEndgroups().size() - 1).getDecompositions().isEmpty());
        assertTrue(sequences(series.getMonomerDecompositions()).contains("C2H4O"));
        // water as the endgroup with sodium, and with potassium
        List<String> adducts = new ArrayList<>();
        for (Endgroup endgroup : series.getEndgroups()) {
            for (Map.Entry<MassSpectrometerModification, List<Decomposition>> e : endgroup.getDecompositions().entrySet()) {
                if (sequences(e.getValue()).contains("H2O")) {
                    adducts.add(e.getKey().toString());
                }
            }
        }
        // Sorted so the comparison does not depend on the order of the endgroups.
        java.util.Collections.sort(adducts);
        assertEquals(List.of("[M+K]+", "[M+Na]+"), adducts);
    }

    @Test
    @Order(7)
    void preferencesShowAndStoreTheEndgroupAlphabet() {
        Gui.click(Gui.menuItem(bar, "Project", "Preferences"));
        JDialog preferences = Gui.dialog("Preferences");
        // Selects the Algorithm page through the dialog's page list.
        JList<?> pages = Gui.waitFor("pages", () -> Gui.find(preferences, JList.class, l -> true));
        Gui.run(() -> pages.setSelectedValue("Algorithm", true));
        PolymerAlgorithmSettingsPanel panel = Gui.waitFor("algorithm page", () -> Gui.find(preferences, PolymerAlgorithmSettingsPanel.class, p -> p.isShowing()));
        // the monomer table, then the endgroup table: C, H, N, O as stored by the wizard
        List<JTable> tables = Gui.onEdt(() -> all(panel, JTable.class));
        JTable endgroups = tables.get(1);
        List<String> symbols = Gui.onEdt(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < endgroups.getRowCount(); r++) {
                rows.add(String.valueOf(endgroups.getValueAt(r, 0)));
            }
            return rows;
        });
        assertEquals(4, symbols.size(), symbols.toString());
        assertEquals(3, Gui.onEdt(() -> tables.get(0).getRowCount()));
        // Row of the first symbol containing N, so the removal hits nitrogen wherever it sits in
        // the table.
        int nitrogen = symbols.indexOf(symbols.stream().filter(x -> x.contains("N")).findFirst().orElseThrow());
        // remove N from the endgroup alphabet
        Gui.run(() -> endgroups.setRowSelectionInterval(nitrogen, nitrogen));
        // By the same component order, the second Remove button is taken as the endgroup table's;
        // it asks for confirmation.
        List<AbstractButton> remove = Gui.onEdt(() -> all(panel, AbstractButton.class).stream().filter(b -> "Remove".equals(b.getText())).toList());
        Gui.click(remove.get(1));
        Gui.click(Gui.button(Gui.dialog("Remove Element?"), "Yes"));
        Gui.waitFor("row removed", () -> endgroups.getRowCount() == 3);
        Gui.click(Gui.button(preferences, "OK"));
        Gui.waitFor("preferences closed", () -> !preferences.isDisplayable());
        // After OK, the endgroup symbols are C, H, O with three maxima kept in step, and the
        // monomer alphabet stays C, H, O.
        assertEquals(List.of("C", "H", "O"), ComponentManager.getProjectSettings().getDecompositionEndgroupAlphabetSymbols());
        assertEquals(3, ComponentManager.getProjectSettings().getDecompositionEndgroupAlphabetMaximas().size());
        assertEquals(List.of("C", "H", "O"), ComponentManager.getProjectSettings().getDecompositionAlphabetSymbols());
    }
}
