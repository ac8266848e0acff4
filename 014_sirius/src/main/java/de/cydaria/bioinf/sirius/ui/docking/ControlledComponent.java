/*
 * Contract for components that take an AbstractAppCtrl controller, return it, and can be
 * initialized.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;

public interface ControlledComponent {

    public void setController(AbstractAppCtrl ctrl);

    public AbstractAppCtrl getController();

    public void initialize();
}
