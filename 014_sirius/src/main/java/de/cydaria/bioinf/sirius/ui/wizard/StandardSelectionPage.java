/*
 * Shows the objects stored in the wizard data under one key as a list and, on Next, stores the
 * user's choice under a second key. Keys, labels and selection mode all come from the constructor,
 * so one class can serve several wizard steps. In single mode the page can also store the children
 * of a chosen ProjectTreeNode under a third key, handing the next page the nodes below the choice.
 * renderingPage refills the list on every visit, so the choice always reflects the current wizard
 * data.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class StandardSelectionPage extends WizardPage {

    /**
     * Backing model of lstData; renderingPage clears and refills it each time, so it never keeps
     * items from an earlier visit.
     */
    private DefaultListModel mdlData = new DefaultListModel();
    private JList lstData = new JList(mdlData);

    /**
     * lblList is the caption above the list; lblSelected appears only inside the "No ...
     * selected!" message.
     */
    private String lblList;
    private String lblSelected;

    /**
     * Wizard data keys for the list to show, for the choice and for the child nodes; a null
     * wizardChildProperty turns the child step off.
     */
    private String wizardListProperty;
    private String wizardSelectionProperty;
    private String wizardChildProperty;

    private boolean multipleSelection;

    public StandardSelectionPage(String title, String lblList, String lblSelected, String wizardListProperty,
                                 String wizardSelectionProperty, String wizardChildProperty, boolean multipleSelection) {
        super(title);

        this.lblList = lblList;
        this.lblSelected = lblSelected;

        this.wizardListProperty = wizardListProperty;
        this.wizardSelectionProperty = wizardSelectionProperty;
        this.wizardChildProperty = wizardChildProperty;

        this.multipleSelection = multipleSelection;

        initComponents();
    }

    private void initComponents() {
        JLabel lblProjects = new JLabel(lblList);
        JScrollPane scpProjects = new JScrollPane(lstData);

        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "f:p:g");
        UIUtils.appendRows(builder, "p, related_gap, f:p:g");

        builder.append(lblProjects);
        builder.nextLine(2);
        builder.append(scpProjects);
        // The mode set here decides which branch allowNext takes: a single object or a list of
        // objects.
        if (!multipleSelection) {
            lstData.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        } else {
            lstData.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        this.setPreferredSize(new Dimension(350, 200));


    }

    protected void renderingPage() {

        mdlData.removeAllElements();

        // The entry under wizardListProperty must already be in the wizard data and must be a
        // List.
        List objectList = (List) this.getWizardData(wizardListProperty);
        Iterator it = objectList.iterator();
        while (it.hasNext()) {
            mdlData.addElement(it.next());
        }

        // Single mode preselects the first item, and multiple mode selects every item, e.g. 4
        // items give indices {0,1,2,3}; with an empty list nothing is selected and
        // validateContents keeps Next disabled.
        if (!multipleSelection) {
            lstData.setSelectedIndex(0);
        } else {
            int[] indices = new int[mdlData.size()];
            for (int i = 0; i < mdlData.size(); i++) {
                indices[i] = i;
            }
            lstData.setSelectedIndices(indices);
        }

        super.renderingPage();
    }

    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {

        if (!multipleSelection) {
            Object object = lstData.getSelectedValue();
            putWizardData(wizardSelectionProperty, object);

            // Children are collected only for tree nodes; any other selected object is stored
            // without a child list, and whatever was under wizardChildProperty before stays there.
            if ((wizardChildProperty != null) && (object instanceof ProjectTreeNode)) {
                ProjectTreeNode node = (ProjectTreeNode) object;

                List<ProjectTreeNode> childNodes;

                // node type 0 takes only the assigned children, other types take all children
                if (node.getNodeType() != ProjectTreeNode.PROJECT_NODE) {
                    childNodes = new ArrayList<ProjectTreeNode>();

                    Enumeration children = node.children();
                    while (children.hasMoreElements()) {
                        childNodes.add((ProjectTreeNode) children.nextElement());
                    }
                } else {
                    childNodes = ExportWizard.getAssignedNodes(node.children());
                }
                putWizardData(wizardChildProperty, childNodes);
            }
        } else {
            // Arrays.asList wraps the selected values in a fixed-size list, in list order.
            Object[] objects = lstData.getSelectedValues();
            List objectList = Arrays.asList(objects);
            putWizardData(wizardSelectionProperty, objectList);
        }

        return super.allowNext(stepName, settings, wizard);
    }

    protected String validateContents(Component component, Object event) {

        if (lstData.getSelectedIndices().length < 1) {
            return "No " + lblSelected + " selected!";
        }
        return null;
    }
}
