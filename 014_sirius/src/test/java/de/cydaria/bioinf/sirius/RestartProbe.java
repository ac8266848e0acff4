package de.cydaria.bioinf.sirius;

import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.awt.Window;

import javax.swing.JFrame;

/**
 * Second start of the program for MainWindowTest, in its own JVM: fails if the workspace wizard
 * shows, else prints the workspace, the runtime property read at start and the state of each
 * view, then chooses File > Exit, which must end the program.
 */
public class RestartProbe {

    public static void main(String[] args) {
        Object version;
        new Thread(() -> SiriusApplication.main(new String[0]), "main").start();
        try {
            Gui.window("main window", w -> {
                if ("wizard".equals(w.getName())) {
                    System.out.println("workspace wizard shown");
                    Runtime.getRuntime().halt(2);
                }
                return w instanceof JFrame && ((JFrame) w).getJMenuBar() != null;
            });
            System.out.println("workspace=" + AbstractComponentManager.getWorkspaceManager().getWorkspaceDir().getAbsolutePath());
            version = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get(RuntimePropertiesConfiguration.LAST_STARTED_APPLICATION_FULL_VERSION);
            System.out.println(RuntimePropertiesConfiguration.LAST_STARTED_APPLICATION_FULL_VERSION + "=" + version);
            Gui.run(() -> {
                DockingDesktop desktop = (DockingDesktop) AbstractComponentManager.getDesktopManager().getDesktop();
                for (DockableState state : desktop.getDockables()) {
                    System.out.println(state.getDockable().getDockKey().getName() + "=" + state.getDockable().getDockKey().getLocation());
                }
            });
            System.out.flush();
            JFrame frame = (JFrame) Gui.window("main window", w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
            Gui.click(Gui.menuItem(frame.getJMenuBar(), "File", "Exit"));
            Gui.sleep(30000);
            System.out.println("File > Exit did not end the program");
            Runtime.getRuntime().halt(4);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            Runtime.getRuntime().halt(1);
        }
    }
}
