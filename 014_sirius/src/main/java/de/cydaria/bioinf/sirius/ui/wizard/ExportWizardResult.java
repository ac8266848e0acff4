/*
 * Holds the outcome of an export wizard: the chosen export file and an optional custom command,
 * which stays null when the one-argument constructor is used.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import java.io.File;

public class ExportWizardResult {

    private String customCommand;
    private File file;

    public ExportWizardResult(File exportFile, String customCommand) {
        this.file = exportFile;
        this.customCommand = customCommand;
    }

    public ExportWizardResult(File exportFile) {
        this.file = exportFile;
    }

    public String getCustomCommand() {
        return this.customCommand;
    }

    public File getFile() {
        return this.file;
    }

}
