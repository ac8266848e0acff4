/*
 * A shared key and two dock groups that keep data dockables apart from view panels; CustomDockView
 * rejects drops between groups that are not compatible.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DockGroup;

public class DockingConstants {
    public static final String DATA_DESKTOP_KEY = "DATA_DESKTOP";

    public static final DockGroup VIEW_GROUP = new DockGroup("View");
    public static final DockGroup DATA_GROUP = new DockGroup("Data");
}
