/*
 * Extends the docking library's DockKey with two view settings that CustomDockView reads in its
 * constructor: whether the title bar is visible, and an optional title bar to use in place of the
 * default one. Both are plain fields with no side effects, so they need to be set before the view
 * for this key is built.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.DockViewTitleBar;

import javax.swing.Icon;

public class CustomDockKey extends DockKey {
    /**
     * Defaults to true, so a key that never calls setShowTitleBar keeps the title bar visible.
     */
    private boolean showTitleBar = true;
    /**
     * Null means the view keeps the title bar it created itself.
     */
    private DockViewTitleBar titleBar= null;

    public CustomDockKey() {
        super();
    }

    public CustomDockKey(final String dockKey, final String name, final String toolTip, final Icon icon, final com.vlsolutions.swing.docking.DockingConstants.Hide hideBorder) {
        super(dockKey, name, toolTip, icon, hideBorder);
    }

    public CustomDockKey(final String dockKey, final String name, final String toolTip, final Icon icon) {
        super(dockKey, name, toolTip, icon);
    }

    public CustomDockKey(final String dockKey, final String name, final String toolTip) {
        super(dockKey, name, toolTip);
    }

    public CustomDockKey(final String dockKey, final String name) {
        super(dockKey, name);
    }

    public CustomDockKey(final String dockKey) {
        super(dockKey);
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public void setTitlebar(DockViewTitleBar titleBar) {
        this.titleBar = titleBar;
    }

    public DockViewTitleBar getTitlebar() {
        return titleBar;
    }
}
