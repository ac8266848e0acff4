/*
 * Tests run in @Order sequence against one running program that the base class provides, and each
 * test relies on the state the earlier ones leave behind. For example, the demo data imported by
 * the Close All test is the project that the Delete test removes, and the last test ends the
 * program. UI state is mostly read through Gui.onEdt or polled with Gui.waitFor. Views are checked
 * by the docking location that location() reads off the desktop. The last test turns System.exit
 * into a recorded status, checks the saved layout file, then starts a second JVM on the same home
 * and checks the state it prints.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;

import de.cydaria.bioinf.sirius.ui.HelpDialog;
import de.cydaria.bioinf.sirius.ui.LogPanel;
import de.cydaria.bioinf.sirius.ui.docking.DataComponentInfo;
import de.cydaria.bioinf.sirius.ui.preferences.MassSpectrometerSettingsPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the running desktop program: start with the workspace wizard on a clean machine, then
 * the jobs of the main window, ending with File > Exit and a second start that restores what
 * the first one saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest extends ProgramTest {

    /**
     * The desktop manager's desktop, cast to the docking library's desktop so that getDockables
     * and close can be used.
     */
    private DockingDesktop desktop() {
        return (DockingDesktop) AbstractComponentManager.getDesktopManager().getDesktop();
    }

    /**
     * Scans every dockable on the event dispatch thread and returns the location from the dock key
     * whose name equals viewName. It returns null when no dockable has that name, so an assert
     * against DOCKED or CLOSED fails rather than throwing.
     */
    private DockableState.Location location(String viewName) {
        return Gui.onEdt(() -> {
            for (DockableState state : desktop().getDockables()) {
                if (viewName.equals(state.getDockable().getDockKey().getName())) {
                    return state.getDockable().getDockKey().getLocation();
                }
            }
            return null;
        });
    }

    @Test
    @Order(1)
    void startShowsMainWindowWithMenusAndViews() {
        // Menu titles are collected on the EDT in bar order, so the list comparison below also
        // checks the order of the menus.
        List<String> menus = Gui.onEdt(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                names.add(bar.getMenu(i).getText());
            }
            return names;
        });
        assertEquals(List.of("File", "Edit", "Project", "View", "Help"), menus);
        // The view name is passed as the assertion message, so a failure names the view that was
        // not docked.
        for (String view : new String[]{"Project Explorer", "Properties", "Console", "Data Desktop"}) {
            assertEquals(DockableState.Location.DOCKED, location(view), view);
        }
        assertNotNull(frame.getIconImage());
        assertTrue(workspace.isDirectory());
        // The workspace is created as a directory, and its absolute path is stored in the
        // persistent preferences under the workspace key. The second start in the last test is
        // expected to report that same workspace.
        assertEquals(workspace.getAbsolutePath(),
                AbstractComponentManager.getPersistentPreferences().get(WorkspaceManager.WORKSPACE_LOCATION_PERSISTENT_PREFERENCE, null));
    }

    @Test
    @Order(2)
    void consoleShowsLogLines() {
        // p -> true accepts any LogPanel found in the content pane; the wait covers a panel that
        // is not there yet.
        LogPanel console = Gui.waitFor("console", () -> Gui.find(frame.getContentPane(), LogPanel.class, p -> true));
        // A distinctive marker text is logged through the program's log manager and then polled
        // for in the panel text, instead of being read once.
        AbstractComponentManager.getLogManager().getLog(getClass()).info("console check 4711");
        Gui.waitFor("log line in the console", () -> console.getText().contains("console check 4711"));
    }

    @Test
    @Order(3)
    void viewMenuTogglesEachView() {
        // Each view is switched off and on through its View menu item, waiting for CLOSED and then
        // DOCKED, and the item must end up checked. Data Desktop is not part of this loop.
        for (String view : new String[]{"Project Explorer", "Properties", "Console"}) {
            Gui.run(() -> Gui.menuItem(bar, "View", view).doClick());
            Gui.waitFor(view + " closed", () -> location(view) == DockableState.Location.CLOSED);
            Gui.run(() -> Gui.menuItem(bar, "View", view).doClick());
            Gui.waitFor(view + " shown", () -> location(view) == DockableState.Location.DOCKED);
            assertTrue(Gui.menuItem(bar, "View", view).isSelected(), view);
        }
        // closed by its own close button, the view is shown unchecked in the menu
        Gui.run(() -> desktop().close(AbstractComponentManager.getDesktopManager().getDockableById(LogPanel.class.getName())));
        assertFalse(Gui.menuItem(bar, "View", "Console").isSelected());
        // The Console is reopened so later tests find it docked; the last test also expects
        // Console=DOCKED after the restart.
        Gui.run(() -> Gui.menuItem(bar, "View", "Console").doClick());
        Gui.waitFor("Console shown", () -> location("Console") == DockableState.Location.DOCKED);
    }

    @Test
    @Order(4)
    void helpShowsContentsAndLicenseAndAbout() {
        // Contents shows the shared help dialog instance, and only the ending of its page URL is
        // compared.
        Gui.click(Gui.menuItem(bar, "Help", "Contents"));
        Gui.waitFor("contents page", () -> HelpDialog.getInstance() != null && HelpDialog.getInstance().isShowing()
                && HelpDialog.getInstance().getPage().toString().endsWith("help/contents.html"));
        Gui.click(Gui.menuItem(bar, "Help", "About"));
        // The About dialog's Show License button loads the license page into the same help dialog
        // instance, and the About dialog must no longer be displayable afterwards.
        JDialog about = Gui.dialog("About PLUMS");
        Gui.click(Gui.button(about, "Show License"));
        Gui.waitFor("license page", () -> HelpDialog.getInstance().getPage().toString().endsWith("help/license.html"));
        Gui.waitFor("about closed", () -> !about.isDisplayable());
        // Disposed on the EDT so that the help dialog does not stay open into the following tests.
        Gui.run(() -> HelpDialog.getInstance().dispose());
    }

    /**
     * Both lookups wait, so the field is found once the mass spectrometer page exists inside the
     * Preferences dialog.
     */
    private JTextField massErrorField(JDialog preferences) {
        MassSpectrometerSettingsPanel page = Gui.waitFor("mass spectrometer page",
                () -> Gui.find(preferences, MassSpectrometerSettingsPanel.class, p -> true));
        // the first text field of the page is the mass error
        return Gui.waitFor("mass error field", () -> Gui.find(page, JTextField.class, f -> true));
    }

    @Test
    @Order(5)
    void preferencesKeepTheMassErrorAndRestoreDefaults() throws Exception {
        Gui.click(Gui.menuItem(bar, "Project", "Preferences"));
        JDialog preferences = Gui.dialog("Preferences");
        JTextField massError = massErrorField(preferences);
        // 10.0 is the starting mass error, which Restore defaults must bring back later in this
        // test.
        assertEquals("10.0", Gui.onEdt(massError::getText));
        Gui.run(() -> massError.setText("7.5"));
        Gui.click(Gui.button(preferences, "OK"));
        Gui.waitFor("preferences closed", () -> !preferences.isDisplayable());
        // OK must update both the in-memory project settings and the settings file in the
        // workspace, whose file name comes from the configuration key
        // DefaultPolymerProjectSettingsFileName.
        assertEquals(7.5, ComponentManager.getProjectSettings().getMassSpectrometerSettings().getMassError());
        File saved = new File(workspace, AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName"));
        assertTrue(Files.readString(saved.toPath()).contains("<massError>7.5</massError>"));

        // Reopening must show the stored 7.5, so the dialog reads the settings saved above.
        Gui.click(Gui.menuItem(bar, "Project", "Preferences"));
        JDialog again = Gui.dialog("Preferences");
        JTextField massErrorAgain = massErrorField(again);
        assertEquals("7.5", Gui.onEdt(massErrorAgain::getText));
        Gui.click(Gui.button(again, "Restore defaults"));
        // The field text is polled until it shows 10.0, and only the following OK commits that
        // value back to the settings.
        Gui.waitFor("shipped mass error", () -> "10.0".equals(massErrorAgain.getText()));
        Gui.click(Gui.button(again, "OK"));
        Gui.waitFor("preferences closed", () -> !again.isDisplayable());
        assertEquals(10.0, ComponentManager.getProjectSettings().getMassSpectrometerSettings().getMassError());
    }

    @Test
    @Order(6)
    void closeAllClosesTheResultTabs() {
        // The imported demo project is the one the next test deletes.
        importDemoData();
        // A dockable with id result-tab is opened directly through the desktop manager, so the
        // data desktop is not empty before Close All.
        Gui.run(() -> AbstractComponentManager.getDesktopManager().setVisible(new DataComponentInfo("result-tab", "Results", new JLabel("results")), true));
        assertFalse(Gui.onEdt(() -> AbstractComponentManager.getDesktopManager().dataDockableIsEmpty()));
        Gui.click(Gui.menuItem(bar, "File", "Close All"));
        Gui.waitFor("empty data desktop", () -> AbstractComponentManager.getDesktopManager().dataDockableIsEmpty());
        // After Close All, no dockable with that id may remain.
        assertNull(AbstractComponentManager.getDesktopManager().getDockableById("result-tab"));
    }

    @Test
    @Order(7)
    void deleteAsksAndRemovesTheNode() {
        // Expects the project imported in the previous test to be the only root child, with
        // exactly one analysis under it.
        TreeNode root = root();
        TreeNode project = root.getChildAt(0);
        assertEquals(1, project.getChildCount());
        // the single analysis of a project: deleting it asks whether to delete the project too
        select(project.getChildAt(0));
        Gui.click(Gui.menuItem(bar, "Edit", "Delete"));
        JDialog confirm = Gui.dialog("Confirm Delete");
        Gui.click(Gui.button(confirm, "Yes"));
        // Answering Yes removes the whole project, which leaves the root with no children.
        Gui.waitFor("project deleted", () -> root.getChildCount() == 0);
    }

    /** Turns System.exit into an exception, so that the test JVM survives File > Exit. */
    private static final class NoExit extends SecurityManager {
        /**
         * The code passed to System.exit. It is volatile because it is written on whichever thread
         * calls exit and polled from the test thread.
         */
        volatile Integer status;

        @Override
        public void checkExit(int status) {
            // The status is recorded before throwing, so the test learns the exit code even though
            // the JVM keeps running.
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    /**
     * SecurityManager is deprecated for removal, hence the suppressed warning. This test must be
     * the last one, because File > Exit ends the running program.
     */
    @Test
    @Order(8)
    @SuppressWarnings("removal")
    void exitSavesLayoutAndPropertiesWhichTheNextStartRestores() throws Exception {
        // a changed layout: the Project Explorer closed
        Gui.run(() -> Gui.menuItem(bar, "View", "Project Explorer").doClick());
        // The closed explorer is what the saved layout must leave out.
        Gui.waitFor("explorer closed", () -> location("Project Explorer") == DockableState.Location.CLOSED);
        NoExit noExit = new NoExit();
        // Installed only around the Exit click and removed in finally, so a failed wait does not
        // leave exit blocked for the rest of the JVM.
        System.setSecurityManager(noExit);
        try {
            Gui.click(Gui.menuItem(bar, "File", "Exit"));
            Gui.waitFor("exit", () -> noExit.status != null);
        } finally {
            System.setSecurityManager(null);
        }
        // 0 is the status expected from File > Exit.
        assertEquals(0, noExit.status);
        File layout = new File(workspace, "default_desktop_layout.xml");
        assertTrue(layout.isFile());
        String xml = Files.readString(layout.toPath());
        // The layout file must name the LogPanel dockable and must not name the closed
        // ProjectExplorerPanel.
        assertTrue(xml.contains("LogPanel"));
        assertFalse(xml.contains("ProjectExplorerPanel"));

        // second start with the same home: no wizard, the saved layout and version are read back,
        // and File > Exit ends it
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home.getAbsolutePath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                RestartProbe.class.getName()).redirectErrorStream(true).start();
        // The child JVM runs this JVM's java binary and class path with the same user.home and
        // preference root, so it sees the first start's workspace and preferences. Its stderr is
        // merged into stdout, which is read to the end before waiting, so the child cannot block
        // on a full pipe.
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(restart.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test. The collected output is the message of the asserts that follow.
        assertTrue(restart.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, restart.exitValue(), out.toString());
        // The child's output must contain these key=value lines: the same workspace, the current
        // full version as the last started one, and the layout saved above.
        assertTrue(out.toString().contains("workspace=" + workspace.getAbsolutePath()), out.toString());
        assertTrue(out.toString().contains("lastStartedApplicationFullVersion=" + ApplicationHeader.getFullVersion()), out.toString());
        assertTrue(out.toString().contains("Project Explorer=CLOSED"), out.toString());
        assertTrue(out.toString().contains("Console=DOCKED"), out.toString());
    }
}
