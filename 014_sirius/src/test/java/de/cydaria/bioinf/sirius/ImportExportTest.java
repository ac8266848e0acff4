/*
 * Drives the import of peak lists and the export of results through the program's windows, on demo
 * data loaded once before all tests. Test 1 imports the same peaks in four file formats and
 * expects each file to add every peak of PeakListReadersTest.PEG. It then checks that an
 * unreadable file imports nothing. Test 2 runs the ion series search, then uses export three times
 * with a shell script as the open command, and reads back the files and saved default settings.
 * Test 3 calls PeakListExporter directly on a hand-built glucose run.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.io.PeakListExporter;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.preferences.ExportSettingsPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the import of peak list files into a project and the export of the results of its
 * analysis as PDF, XML and plain text, each file then opened with the configured command, and the
 * export settings kept as defaults.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportExportTest extends ProgramTest {

    @BeforeAll
    void demoData() {
        importDemoData();
    }

    private static JDialog wizard(String title) {
        // Import and export wizards share the name "wizard", so the title also has to match.
        return (JDialog) Gui.window(title, w -> "wizard".equals(w.getName()) && title.equals(((JDialog) w).getTitle()));
    }

    /** Browses in the import wizard and picks the files. */
    private static void addFiles(JDialog wizard, File... files) {
        // The browse button is found by its tooltip text.
        AbstractButton browse = Gui.waitFor("browse", () -> Gui.find(wizard, AbstractButton.class, b -> "Add more files to import".equals(b.getToolTipText())));
        Gui.click(browse);
        JFileChooser chooser = Gui.fileChooser();
        Gui.run(() -> {
            // Setting the files and approving acts as if the user picked them and confirmed,
            // several files at once.
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
    }

    private static File peaklist(String name) {
        // The path is relative to the working directory, so the module directory must be the
        // current directory.
        return new File("src/test/resources/peaklists", name).getAbsoluteFile();
    }

    @Test
    @Order(1)
    void importAddsThePeaksOfEachFileAndReportsAnUnreadableOne() {
        ProjectTreeNode projectNode = node(root(), ProjectTreeNode.PROJECT_NODE);
        Project project = (Project) projectNode.getUserObject();
        // The count is taken first, so the checks hold whatever peaks the demo data brings.
        int before = project.getPeaks().size();

        // A right click on the project node opens its popup.
        clickNode(projectNode, MouseEvent.BUTTON3, 1);
        JMenuItem importItem = Gui.popupItem("Import");
        // the project node's popup lists its Export once
        assertEquals(1L, (long) Gui.onEdt(() -> Arrays.stream(importItem.getParent().getComponents())
                .filter(c -> c instanceof JMenuItem && "Export".equals(((JMenuItem) c).getText())).count()));
        Gui.click(importItem);
        JDialog wizard = wizard("Import Data");
        addFiles(wizard, peaklist("peg.mgf"), peaklist("peg.mzXML"), peaklist("peg.dta"), peaklist("peg.txt"));
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        AbstractButton finish = Gui.named(wizard, AbstractButton.class, "finish");
        Gui.waitFor("next enabled", next::isEnabled);
        Gui.click(next);
        // Finish turning enabled marks the arrival on the peaks page.
        Gui.waitFor("peaks page", finish::isEnabled);
        Gui.click(finish);
        Gui.waitFor("wizard closed", () -> !wizard.isDisplayable());
        List<Peak> peaks = project.getPeaks();
        // The files append in the order picked. File f's peak i sits at before + f * PEG.length +
        // i. If PEG held 10 peaks, file 2's peak 3 would be at before + 23.
        assertEquals(before + 4 * PeakListReadersTest.PEG.length, peaks.size());
        for (int file = 0; file < 4; file++) {
            for (int i = 0; i < PeakListReadersTest.PEG.length; i++) {
                Peak peak = peaks.get(before + file * PeakListReadersTest.PEG.length + i);
                // Masses must match to 1e-4 and abundances to 1e-3.
                assertEquals(PeakListReadersTest.PEG[i][0], peak.getMass(), 1e-4);
                assertEquals(PeakListReadersTest.PEG[i][1], peak.getAbundance(), 1e-3);
            }
        }

        // a file no reader can read: an error, the wizard stays on the file page, nothing imported
        clickNode(projectNode, MouseEvent.BUTTON3, 1);
        Gui.click(Gui.popupItem("Import"));
        JDialog again = wizard("Import Data");
        addFiles(again, peaklist("unreadable.mgf"));
        AbstractButton nextAgain = Gui.named(again, AbstractButton.class, "next");
        Gui.waitFor("next enabled", nextAgain::isEnabled);
        Gui.click(nextAgain);
        JDialog error = Gui.dialog("Import Error");
        Gui.click(Gui.button(error, "OK"));
        JLabel problem = Gui.named(again, JLabel.class, "problem");
        Gui.waitFor("problem shown", () -> "Couldn't import any data!".equals(problem.getText()));
        // The browse button still showing proves the wizard stayed on the file page after the
        // error.
        assertTrue(Gui.onEdt(() -> Gui.find(again, AbstractButton.class, b -> "Add more files to import".equals(b.getToolTipText())).isShowing()));
        Gui.click(Gui.named(again, AbstractButton.class, "cancel"));
        Gui.waitFor("wizard closed", () -> !again.isDisplayable());
        // The unreadable file left the peak count as after the first import.
        assertEquals(before + 4 * PeakListReadersTest.PEG.length, project.getPeaks().size());
    }

    /** Runs the export wizard from the popup of the series table and returns the file written. */
    private File export(JTable table, String type, File openScript, boolean asDefault) {
        Gui.run(() -> {
            // Row 0 is selected and right-clicked 2 pixels inside its first cell to open the
            // table's popup.
            table.setRowSelectionInterval(0, 0);
            Rectangle cell = table.getCellRect(0, 0, true);
            Gui.mouse(table, cell.x + 2, cell.y + 2, MouseEvent.BUTTON3, 1);
        });
        Gui.click(Gui.popupItem("Export"));
        JDialog wizard = wizard("Export Data");
        // the export settings page: candidate count, then the commands opening pdf, txt and xml
        List<JTextField> fields = Gui.waitFor("settings", () -> {
            List<JTextField> found = new ArrayList<>();
            collect(wizard, found);
            return found.size() == 4 ? found : null;
        });
        Gui.run(() -> {
            // Three candidates; the exported texts must later say "(showing the best 3)".
            fields.get(0).setText("3");
            for (JTextField command : fields.subList(1, 4)) {
                command.setText(openScript.getAbsolutePath());
            }
            Gui.find(wizard, JCheckBox.class, c -> c.getText().startsWith("Use this as default")).setSelected(asDefault);
        });
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        Gui.waitFor("next enabled", next::isEnabled);
        Gui.click(next);
        // the file page: a file in the workspace named after project and analysis; the type
        // chosen in the list changes its extension
        JComboBox<?> types = Gui.waitFor("types", () -> Gui.find(wizard, JComboBox.class, JComboBox::isShowing));
        Gui.run(() -> {
            // The entry whose text ends in the wanted extension is chosen. With several matches
            // the last one wins.
            for (int i = 0; i < types.getItemCount(); i++) {
                if (types.getItemAt(i).toString().endsWith("." + type)) {
                    types.setSelectedIndex(i);
                }
            }
        });
        // Waiting for the name to end in the new extension confirms the type change took effect.
        JTextField name = Gui.waitFor("file name", () -> Gui.find(wizard, JTextField.class, f -> f.isShowing() && f.getText().endsWith("." + type)));
        // Ticks the showing check box of the file page. The caller expects each written file to be
        // passed to the command.
        Gui.run(() -> Gui.find(wizard, JCheckBox.class, c -> c.isShowing()).setSelected(true));
        // The field's tooltip holds the full path of the file to be written.
        File file = new File(name.getToolTipText());
        Gui.click(Gui.named(wizard, AbstractButton.class, "finish"));
        Gui.waitFor("export wizard closed", () -> !wizard.isDisplayable());
        return file;
    }

    /**
     * Walks the tree depth first. Showing text fields are collected and not searched further,
     * while hidden ones are skipped.
     */
    private static void collect(java.awt.Container c, List<JTextField> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && child.isShowing()) {
                found.add((JTextField) child);
            } else if (child instanceof java.awt.Container) {
                collect((java.awt.Container) child, found);
            }
        }
    }

    @Test
    @Order(2)
    void exportWritesTheCandidatesAsPdfXmlAndTextAndOpensTheFile() throws Exception {
        // the analysis of the demo project: ion series and their sum formulas
        ProjectTreeNode runNode = node(root(), ProjectTreeNode.RUN_NODE);
        // The run node of the demo project is selected, so the ion series search works on it.
        Gui.run(() -> tree().setSelectionPath(new TreePath(runNode.getPath())));
        Gui.click(Gui.menuItem(bar, "Project", "Run ...", "Find ion series"));
        ProjectTreeNode seriesNode = Gui.waitFor("series found", () -> node(root(), ProjectTreeNode.HOMOLOGUES_SERIES_NODE));
        // The series node can appear before the run is assigned, so both are awaited.
        Gui.waitFor("analysis done", runNode::isAssigned);
        // A double click opens the series table in the main frame.
        clickNode(seriesNode, MouseEvent.BUTTON1, 2);
        HomologuesSeriesCandidatesPanel panel = Gui.waitFor("series table", () -> Gui.find(frame.getContentPane(), HomologuesSeriesCandidatesPanel.class, p -> p.isShowing()));
        JTable table = Gui.waitFor("table", () -> Gui.find(panel, JTable.class, t -> t.getRowCount() > 0));

        // the command the files are opened with: a script noting its argument
        File opened = new File(home, "opened.txt");
        File script = new File(home, "open.sh");
        // The script appends its first argument to opened.txt, so each opened file adds one line.
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" >> " + opened.getAbsolutePath() + "\n");
        assertTrue(script.setExecutable(true));

        File pdf = export(table, "pdf", script, false);
        File xml = export(table, "xml", script, false);
        // the settings of the last one become the saved defaults
        File txt = export(table, "txt", script, true);
        // Three lines mean all three files were opened. Their order must equal the order of
        // export.
        Gui.waitFor("opened three files", () -> opened.isFile() && lines(opened).size() == 3);
        assertEquals(List.of(pdf.getAbsolutePath(), xml.getAbsolutePath(), txt.getAbsolutePath()), lines(opened));

        // the best monomer candidate, ethylene oxide, with its mass, in each file
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder pdfText = new StringBuilder();
        // PdfReader numbers pages from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            pdfText.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
        }
        String xmlText = Files.readString(xml.toPath());
        String plainText = Files.readString(txt.toPath());
        // PDF and plain text carry the same report lines. The XML carries the values as
        // attributes, checked after this loop.
        for (String text : new String[]{pdfText.toString(), plainText}) {
            assertTrue(text.contains("Project: PEG 600 (demo)"), text);
            assertTrue(text.contains("C2H4O"), text);
            assertTrue(text.contains("44.026"), text);
            assertTrue(text.contains("(showing the best 3)"), text);
        }
        assertTrue(xmlText.contains("element=\"C2H4O\""), xmlText);
        assertTrue(xmlText.contains("project=\"PEG 600 (demo)\""), xmlText);

        // Only the last export set the default box. Its settings land in the workspace under the
        // file name given by the configuration.
        File saved = new File(new File(home, "workspace"), AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName"));
        String settings = Files.readString(saved.toPath());
        assertTrue(settings.contains("<maxCandidates>3</maxCandidates>"), settings);
        assertTrue(settings.contains("<openPDFonLinux>" + script.getAbsolutePath() + "</openPDFonLinux>"), settings);
        assertTrue(settings.contains("<shouldUseDefaultExportSettings>true</shouldUseDefaultExportSettings>"), settings);
        // the preferences give the settings page back
        Gui.click(Gui.menuItem(bar, "Project", "Preferences"));
        JDialog preferences = Gui.dialog("Preferences");
        ExportSettingsPanel page = Gui.waitFor("export page", () -> Gui.find(preferences, ExportSettingsPanel.class, p -> true));
        JCheckBox useAsDefault = Gui.find(page, JCheckBox.class, c -> c.getText().startsWith("Use this as default"));
        assertTrue(Gui.onEdt(useAsDefault::isSelected));
        // Unticking the box in the preferences and pressing OK must write false back to the same
        // file.
        Gui.run(useAsDefault::doClick);
        Gui.click(Gui.button(preferences, "OK"));
        Gui.waitFor("preferences closed", () -> !preferences.isDisplayable());
        assertTrue(Files.readString(saved.toPath()).contains("<shouldUseDefaultExportSettings>false</shouldUseDefaultExportSettings>"));
    }

    /**
     * The deviation of a compound candidate is that of its ion (the first peak of its pattern) from
     * the measured m/z, not of its neutral mass.
     */
    @Test
    @Order(3)
    void compoundExportGivesTheDeviationOfTheIon() throws Exception {
        AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
        MassSpectrometerSettings ms = ComponentManager.getProjectSettings().getMassSpectrometerSettings();
        MassSpectrometerModification sodium = null;
        // The last modification whose text contains "Na" is used.
        for (MassSpectrometerModification m : ms.getModifications()) {
            if (m.toString().contains("Na")) {
                sodium = m;
            }
        }
        // Two measured peaks for the sodium ion of glucose.
        List<Peak> peaks = new ArrayList<>(List.of(factory.createPeak(203.0527, 100), factory.createPeak(204.056, 6.9)));
        Project project = factory.createProject("Glucose", peaks, ms);
        List<Element> chos = ComponentManager.getBiologicalDataService().getElements(new ArrayList<>(List.of("C", "H", "O")));
        AlgorithmSettings settings = factory.createAlgorithmSettings(factory.createAlphabet(chos),
                factory.createAlphabetBoundaries(new HashMap<>(Map.of("C", 100, "H", 100, "O", 100)), new HashMap<>(Map.of("C", 0, "H", 0, "O", 0))),
                1000, 5, 10, 10, 20, 1);
        Compound compound = factory.createCompound(peaks);
        ModifiedCompound modified = factory.createModifiedCompound(sodium);
        modified.setModifiedPeaks(peaks);
        ComposedElement formula = factory.createComposedElement(new ArrayList<>(List.of(factory.createMultipleElement(chos.get(0), 6),
                factory.createMultipleElement(chos.get(1), 12), factory.createMultipleElement(chos.get(2), 6))), "C6H12O6");
        formula.updateIsotopeDistribution();
        // The candidate's pattern starts with its ion at 203.05261, with score 0.5.
        ScoredCompoundCandidate glucose = factory.createScoredCompoundCandidate(formula,
                new ArrayList<>(List.of(factory.createPeak(203.05261, 0.93))), new ArrayList<>(List.of(0.5)));
        modified.setCandidates(new ArrayList<>(List.of(glucose)));
        compound.addModifiedCompound(modified);
        Run run = factory.createRun(new ArrayList<>(List.of(compound)), project, settings);
        File txt = new File(home, "glucose.txt");
        // The compound is keyed by the measured mass as text.
        PeakListExporter.getInstance().exportPlain(project, "Analysis 1", run, Map.of("203.0527", compound), txt, 10, true, true, true);
        // The candidate row starts with the formula and a tab. Its third column holds the
        // deviation.
        String row = Files.readAllLines(txt.toPath()).stream().filter(l -> l.startsWith("C6H12O6\t")).findFirst().orElseThrow();
        // 203.05261 - 203.0527 gives -0.00009, the ion against the measured m/z.
        assertEquals(203.05261 - 203.0527, Double.parseDouble(row.split("\t")[2]), 1e-9, row);
    }

    private static List<String> lines(File file) {
        // A missing or unreadable file gives an empty list instead of an exception. The polling
        // wait keeps trying until the script has written its lines.
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            return List.of();
        }
    }
}
