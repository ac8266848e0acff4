/*
 * Stand-in for the Swing wizard library's WizardPage (org.netbeans.spi.wizard): a small working
 * implementation written from the callers in 014_sirius.
 *
 * A page is a JPanel. While it is shown, every component on it is watched: a change of a
 * component whose name is set stores the component's value in the wizard data under that name
 * (text for text components, Boolean for check boxes and radio buttons, the selected item for
 * combo boxes, the selected values for lists, the value for spinners), and any change runs
 * validateContents(component, event). A non-null answer is the problem shown by the wizard, and
 * it blocks Next and Finish.
 */
package org.netbeans.spi.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class WizardPage extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String WATCHED = WizardPage.class.getName() + ".watched";

    /**
     * Builds the result of a wizard from its data.
     */
    public interface WizardResultProducer {
        /** Returns the result of the wizard, or a {@link WizardPanelNavResult} subclass to run deferred. */
        Object finish(Map wizardData) throws WizardException;

        /** Returns true if the wizard may close. */
        boolean cancel(Map settings);
    }

    /** Notified when the problem of a page changes. */
    public interface ProblemListener {
        void problemChanged(WizardPage page, String problem);
    }

    private final String stepId;
    private final String description;
    private Wizard wizard;
    private Map<Object, Object> localData = new HashMap<Object, Object>();
    private String problem;
    private ProblemListener problemListener;
    private boolean validating;

    public WizardPage(String title) {
        this(title, title);
    }

    public WizardPage(String stepId, String description) {
        this.stepId = stepId;
        this.description = description;
    }

    public static Wizard createWizard(String title, WizardPage[] pages, WizardResultProducer producer) {
        return new Wizard(title, pages, producer);
    }

    void setWizard(Wizard wizard) {
        this.wizard = wizard;
        wizard.getWizardData().putAll(localData);
        localData = null;
    }

    public String getStepId() {
        return stepId;
    }

    public String getStepDescription() {
        return description;
    }

    private Map<Object, Object> data() {
        return wizard != null ? wizard.getWizardData() : localData;
    }

    public void putWizardData(Object key, Object value) {
        data().put(key, value);
    }

    public Object getWizardData(Object key) {
        return data().get(key);
    }

    /** Sets the problem shown by the wizard; null clears it. */
    public void setProblem(String problem) {
        this.problem = problem;
        if (problemListener != null) {
            problemListener.problemChanged(this, problem);
        }
    }

    public String getProblem() {
        return problem;
    }

    public void setProblemListener(ProblemListener listener) {
        this.problemListener = listener;
    }

    /**
     * Checks the page after the given component changed (null for the check on showing the
     * page); returns the problem or null.
     */
    protected String validateContents(Component component, Object event) {
        return null;
    }

    /** Called each time before the page is shown. */
    protected void renderingPage() {
    }

    /** Decides whether the wizard may go on to the next page. */
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /** Decides whether the wizard may go back. */
    public WizardPanelNavResult allowBack(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /** Decides whether the wizard may finish. */
    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Prepares the page for showing: renderingPage(), then the named components' values into the
     * wizard data, then a validation without a component.
     */
    public void showingPage() {
        renderingPage();
        watch(this);
        storeNamedValues(this);
        revalidateContents(null, null);
    }

    /** Runs validateContents and publishes its answer as the page's problem. */
    public void revalidateContents(Component component, Object event) {
        if (validating) {
            return;
        }
        validating = true;
        try {
            setProblem(validateContents(component, event));
        } finally {
            validating = false;
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (wizard != null && isShowing()) {
            watch(this);
            revalidateContents(null, null);
        }
    }

    private void changed(Component component, Object event) {
        storeValue(component);
        revalidateContents(component, event);
    }

    private void storeNamedValues(Container container) {
        for (Component c : container.getComponents()) {
            storeValue(c);
            if (c instanceof Container && !(c instanceof JComboBox) && !(c instanceof JSpinner)) {
                storeNamedValues((Container) c);
            }
        }
    }

    private void storeValue(Component c) {
        String name = c.getName();
        if (name == null) {
            return;
        }
        if (c instanceof JTextComponent) {
            putWizardData(name, ((JTextComponent) c).getText());
        } else if (c instanceof AbstractButton && !(c instanceof javax.swing.JButton)) {
            putWizardData(name, Boolean.valueOf(((AbstractButton) c).isSelected()));
        } else if (c instanceof JComboBox) {
            putWizardData(name, ((JComboBox) c).getSelectedItem());
        } else if (c instanceof JList) {
            putWizardData(name, Arrays.asList(((JList) c).getSelectedValues()));
        } else if (c instanceof JSpinner) {
            putWizardData(name, ((JSpinner) c).getValue());
        }
    }

    private void watch(Container container) {
        for (final Component c : container.getComponents()) {
            if (c instanceof JComponent && ((JComponent) c).getClientProperty(WATCHED) == null) {
                ((JComponent) c).putClientProperty(WATCHED, Boolean.TRUE);
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).getDocument().addDocumentListener(new DocumentListener() {
                        public void insertUpdate(DocumentEvent e) { changed(c, e); }
                        public void removeUpdate(DocumentEvent e) { changed(c, e); }
                        public void changedUpdate(DocumentEvent e) { changed(c, e); }
                    });
                } else if (c instanceof AbstractButton && !(c instanceof javax.swing.JButton)) {
                    ((AbstractButton) c).addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) { changed(c, e); }
                    });
                } else if (c instanceof JComboBox) {
                    ((JComboBox) c).addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) { changed(c, e); }
                    });
                } else if (c instanceof JList) {
                    ((JList) c).addListSelectionListener(new ListSelectionListener() {
                        public void valueChanged(ListSelectionEvent e) {
                            if (!e.getValueIsAdjusting()) changed(c, e);
                        }
                    });
                } else if (c instanceof JSpinner) {
                    ((JSpinner) c).addChangeListener(new ChangeListener() {
                        public void stateChanged(ChangeEvent e) { changed(c, e); }
                    });
                }
            }
            if (c instanceof Container && !(c instanceof JComboBox) && !(c instanceof JSpinner)) {
                watch((Container) c);
            }
        }
    }
}
