/*
 * Asks the user for a workspace directory in a one-page wizard and returns it as a File, or null
 * if the wizard is cancelled. showWorkspaceWizard builds a page with an explanatory label, a text
 * field named "File" and a Browse button. The wizard library records a named component's text in
 * the wizard data under that name, and WorkspaceWizardResult.finish turns that "File" entry into
 * the returned File. The page's validateContents decides from the text alone whether the wizard
 * may finish.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class WorkspaceWizard {

    /**
     * Static, so the last chosen directory persists across Browse clicks and across calls to
     * showWorkspaceWizard.
     */
    private static File selectedFile;
    private static String text = "<html>Select a Workspace directory.<br>The Directory is used to store imported data<br>and configuration information as well as<br>computational results.<br></html>";

    public static File showWorkspaceWizard(Component parent, File location) {
        CellConstraints cc = new CellConstraints();

        final JTextField fileFiled = new JTextField();
        // The name is the wizard data key and must stay "File" to match
        // WorkspaceWizardResult.finish.
        fileFiled.setName("File");

        if (location != null) {
            fileFiled.setText(location.getAbsolutePath());
        }

        //actual wizard page.
        WizardPage page = new WizardPage("Step 1", "Select Workspace") {

            protected String validateContents(Component component, Object event) {

                File f = new File(fileFiled.getText());

                // An empty or blank field is reported only when the event comes from the field
                // itself or on the check with a null component.
                if (f == null || ((component == fileFiled || component == null) && fileFiled.getText().trim().length() == 0)) {
                    return "Select a Directory";
                }

                if (f.exists() && !f.canWrite()) {
                    return "Can not write to selected Directory";
                }

                // A directory that does not exist yet needs a writable parent: /home/u/ws with a
                // writable /home/u passes, while a relative path such as "ws" has no parent and
                // fails.
                if (!f.exists() && (f.getParentFile() == null || !f.getParentFile().canWrite())) {
                    return "Can not write to selected location";
                }

                return null;
            }
        };

        page.setPreferredSize(new Dimension(300, 200));

        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser f = new JFileChooser();

                f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);


                // The current text seeds the chooser, so it opens at the location already typed.
                if (fileFiled.getText() != null && fileFiled.getText().length() > 0) {

                    selectedFile = new File(fileFiled.getText());
                    f.setSelectedFile(selectedFile);
                    f.setCurrentDirectory(selectedFile);
                }

                f.setMultiSelectionEnabled(false);
                f.showSaveDialog(parent);

                if (f.getSelectedFile() != null) {
                    selectedFile = f.getSelectedFile();
                }

                if (selectedFile != null) {
                    fileFiled.setText(selectedFile.getAbsolutePath());
                }
            }
        });

        // Column 1 grows to take the width and column 2 fits the button; row 1 holds the
        // top-aligned label across both columns, and row 2 holds the field and the button.
        page.setLayout(new FormLayout("f:d:g, p", "t:p:g, p"));
        page.add(new JLabel(text), cc.xyw(1, 1, 2));
        page.add(fileFiled, cc.xy(1, 2));
        page.add(browse, cc.xy(2, 2));

        /*
        * Build the wizard - WizardPage.createWizard takes an array of pages to
        * display, and an instance of the WizardResultProducer interface, which builds
        * the data structures to be returned as the result of the wizard.
        */
        Wizard wiz = WizardPage.createWizard(WizardConstants.SET_WORKSPACE_DIRECTORY_TITLE, new WizardPage[]{page}, new WorkspaceWizardResult());

        // showWizard returns null when the user cancels, otherwise the File built by
        // WorkspaceWizardResult.finish.
        Object result = WizardDisplayer.showWizard(wiz);
        if (result == null)
            return null;
        else {
            return (File) result;
        }
    }
}
