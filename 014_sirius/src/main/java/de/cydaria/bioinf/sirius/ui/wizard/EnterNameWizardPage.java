/*
 * Wizard step that asks for the name of a new project and blocks Next until the name field holds
 * something other than whitespace.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Step in the wizard where user enters the name of a new project
 *
 */
public class EnterNameWizardPage extends WizardPage {
    // COMPONENTS //
    private static final String WIZARD_STEP_ID = "enterNameStep";
    private static final String WIZARD_STEP_LOCALIZED_DESCRIPTION = "Enter name";

    /**
     * The field the user types the project name into; validateContents reads it.
     */
    private JTextField tfdName = new JTextField();

    public EnterNameWizardPage() {
        super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
        initComponents();
    }

    /**
     * @return human-readable description of this wizard step
     */
    public static String getDescription() {
        return EnterNameWizardPage.WIZARD_STEP_LOCALIZED_DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String validateContents(Component component, Object event) {
        // isBlank treats null, empty and whitespace-only text alike, so "   " counts as no name.
        if (StringUtils.isBlank(tfdName.getText())) {
            return "No name entered!";
        } else {
            return null;
        }
    }


    /**
     * Builds the wizard step.
     */
    private void initComponents() {
        tfdName.setName("projectName");
        JLabel lblDescription = new JLabel("<html>Enter a name for a new Project:<br></html>");

        // One column that grows to the page width; rows are the description, a 30 dlu gap, the
        // caption aligned to its cell's bottom and the field aligned to its top, so the caption
        // sits directly above the field.
        setLayout(new FormLayout(
                "f:d:g", // columns
                "p, 30dlu, b:p, t:p")); // rows
        CellConstraints cc = new CellConstraints();
        add(lblDescription, cc.xy(1, 1));
        add(new JLabel("Project name:"), cc.xy(1, 3));
        add(tfdName, cc.xy(1, 4));
    }

}
