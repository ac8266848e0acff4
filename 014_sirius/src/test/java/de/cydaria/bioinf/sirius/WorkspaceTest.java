/*
 * Drives the workspace wizard in two ways, each on a home from Gui.freshHome. In the first,
 * showWorkspaceWizard runs on a background future while the test finds the dialog by its name,
 * types paths into the "File" field, and reads the "problem" label and the state of Finish. In the
 * second, CancelProbe runs in a child JVM whose user.home is that home, and the test checks the
 * exit code and that no ".plums-workspace" entry appears there.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.sirius.ui.wizard.WorkspaceWizard;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The workspace wizard of the first start: what it refuses, what it accepts, and that Cancel
 * ends the program.
 */
class WorkspaceTest {

    /**
     * Reads the label on the EDT and trims it, so a problem text of only whitespace compares equal
     * to "".
     */
    private static String problem(JDialog wizard) {
        return Gui.onEdt(() -> Gui.named(wizard, JLabel.class, "problem").getText().trim());
    }

    @Test
    void wizardRefusesBlankAndUnwritablePaths() throws Exception {
        File home = Gui.freshHome();
        // supplyAsync keeps the wizard off the test thread; the future completes with the
        // directory the wizard returns, and the test waits for it at the end with a 30 second
        // limit.
        CompletableFuture<File> chosen = CompletableFuture.supplyAsync(() -> WorkspaceWizard.showWorkspaceWizard(null, new File(home, "ws")));
        JDialog wizard = (JDialog) Gui.window("workspace wizard", w -> "wizard".equals(w.getName()));
        JTextField field = Gui.named(wizard, JTextField.class, "File");
        AbstractButton finish = Gui.button(wizard, "Finish");

        // Whitespace counts as blank: three spaces give "Select a Directory" and leave Finish
        // disabled.
        Gui.run(() -> field.setText("   "));
        assertEquals("Select a Directory", problem(wizard));
        assertFalse(Gui.onEdt(finish::isEnabled));

        // no one may write into a process directory
        Gui.run(() -> field.setText("/proc/1/ws"));
        assertEquals("Can not write to selected location", problem(wizard));
        assertFalse(Gui.onEdt(finish::isEnabled));

        // A directory below the fresh home is accepted: the problem text is empty and Finish
        // becomes enabled.
        File workspace = new File(home, "chosen");
        Gui.run(() -> field.setText(workspace.getAbsolutePath()));
        assertEquals("", problem(wizard));
        assertTrue(Gui.onEdt(finish::isEnabled));
        Gui.click(finish);
        // Both sides go through getAbsoluteFile, so the check holds whether the wizard returns a
        // relative or an absolute File.
        assertEquals(workspace.getAbsoluteFile(), chosen.get(30, TimeUnit.SECONDS).getAbsoluteFile());
    }

    @Test
    void cancelEndsTheProgram() throws Exception {
        File home = Gui.freshHome();
        // The child reuses this JVM's java binary and class path, points user.home at the fresh
        // home, and passes on the prefs root. Its stdio is inherited, so its output appears in the
        // test log.
        Process start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home.getAbsolutePath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                CancelProbe.class.getName()).inheritIO().start();
        // waitFor returns false if the child still runs after 60 seconds, which fails the test
        // rather than hanging it.
        assertTrue(start.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, start.exitValue());
        assertFalse(new File(home, ".plums-workspace").exists());
    }
}
