package de.cydaria.bioinf.sirius;

import javax.swing.JDialog;

/**
 * Start of the program for WorkspaceTest, in its own JVM: cancels the workspace wizard and
 * confirms the error message; the program must then end by itself.
 */
public class CancelProbe {

    public static void main(String[] args) {
        new Thread(() -> SiriusApplication.main(new String[0]), "main").start();
        JDialog wizard = (JDialog) Gui.window("workspace wizard", w -> "wizard".equals(w.getName()));
        Gui.click(Gui.button(wizard, "Cancel"));
        JDialog error = Gui.dialog("Error");
        Gui.click(Gui.button(error, "OK"));
        Gui.sleep(30000);
        System.out.println("the program is still running");
        Runtime.getRuntime().halt(3);
    }
}
