package de.cydaria.bioinf.sirius.ui.docking;

import java.awt.Component;

/**
 * Describes a tab of the data desktop (e.g. a result table), whose component exists already.
 */
public class DataComponentInfo extends ComponentInfo {

    private final Component component;

    public DataComponentInfo(String id, String title, Component component) {
        super(id, title);
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }
}
