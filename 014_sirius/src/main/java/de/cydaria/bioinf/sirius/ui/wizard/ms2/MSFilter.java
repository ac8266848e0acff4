/*
 * File chooser filter that lets through directories and files whose names end with the given
 * extension, or every file when the extension is ".*".
 */
package de.cydaria.bioinf.sirius.ui.wizard.ms2;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MSFilter extends FileFilter {

    private String ext;

    public MSFilter(String ext) {
        this.ext = ext;
    }

    @Override
    public boolean accept(File f) {
        if (ext.equals(".*")) return true;
        // Directories always pass so the user can still browse into folders; with ".mgf", "a.mgf"
        // is accepted and "a.txt" rejected.
        if (!f.getName().endsWith(ext) && !f.isDirectory()) {
            return false;
        }
        return true;
    }

    @Override
    public String getDescription() {
        // the import wizard's extensions already start with a dot
        return ext.startsWith(".") ? "*" + ext : "*." + ext;
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
