package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.utils.OperatingSystemChecker;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ExportSettings;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;

import org.apache.commons.logging.Log;

/**
 * Opens an external file with an application chosen in respect to the OS.
 */
public class OpenExternalFile extends AbstractCustomObjectAction {

    private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

    private File file;
    private String customCommand;

    /**
     * @param file the file to open
     * @param customCommand a custom command to open the file with certain application
     */
    public OpenExternalFile(File file, String customCommand) {
        this.file = file;
        this.customCommand = customCommand;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The command is built and started later on the event dispatch thread. Any failure,
        // including an unsupported OS or a path with spaces, is only logged.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    String command = composeCommand(file);
                    String s = null;

                    // The process is started without waiting for it or reading its output.
                    Runtime.getRuntime().exec(command);

                } catch (Exception ex) {
                    log.error(ex.toString());
                }
            }
        });
    }

    /**
     * Composes an OS command string to open a file
     * with preferred external application
     * @param file the file to open
     * @return a command to open the file with external application
     */
    private String composeCommand(File file) throws Exception {
        ExportSettings exS = ComponentManager.getProjectSettings().getExportSettings();
        if(OperatingSystemChecker.isWindows()) {
            return "rundll32 url.dll,FileProtocolHandler file://" + file.getAbsolutePath();
        } else if(OperatingSystemChecker.isMacOSX()) {
            // Runtime.exec(String) splits the command at whitespace, so a path containing a space
            // would break into several arguments. Such paths are rejected.
            if(file.getAbsolutePath().contains(" ")) {
                throw new CommandConstructExpeption("Path to file " + file.getName() + " contains white spaces!");
            }
            return "open file://" + file.getAbsolutePath();
        } else if(OperatingSystemChecker.isLinux()) {
            if(file.getAbsolutePath().contains(" ")){
                throw new CommandConstructExpeption("Path to file " + file.getName() + " contains white spaces!");
            } else if(customCommand != null) {
                return customCommand + " " + file.getAbsolutePath();
            } else if(file.getName().endsWith(".xml")) {
                return exS.getOpenXMLonLinux() + " " + file.getAbsolutePath();
            } else if(file.getName().endsWith(".pdf")) {
                return exS.getOpenPDFonLinux() + " " + file.getAbsolutePath();
            } else {
                return exS.getOpenTXTonLinux() + " " + file.getAbsolutePath();
            }
        } else {
            throw new CommandConstructExpeption("Couldn't find command for opening " + file.getName());
        }
    }

    private class CommandConstructExpeption extends Exception {
        public CommandConstructExpeption(String s) { super(s); }
    }

}
