package de.cydaria.bioinf.commons.ui;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Tells which mouse button an event is for.
 */
public final class MouseHelper {

    private MouseHelper() {
    }

    public static boolean isLeftClick(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && !e.isPopupTrigger();
    }

    /** True for the right button, and for a popup trigger (e.g. ctrl-click on Mac). */
    public static boolean isRightClick(MouseEvent e) {
        return SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger();
    }
}
