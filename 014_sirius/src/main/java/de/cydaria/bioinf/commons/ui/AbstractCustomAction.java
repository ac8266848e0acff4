package de.cydaria.bioinf.commons.ui;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Base of the program's actions: a Swing action with name, tooltip, icon and mnemonic. An action
 * with sub-actions stands for a sub-menu, and a toggle action for a check box item.
 */
public abstract class AbstractCustomAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public AbstractCustomAction() {
        super();
    }

    public AbstractCustomAction(String name, int mnemonic) {
        this(name, null, null, mnemonic);
    }

    public AbstractCustomAction(String name, String tooltip) {
        this(name, tooltip, null);
    }

    public AbstractCustomAction(String name, String tooltip, int mnemonic) {
        this(name, tooltip, null, mnemonic);
    }

    public AbstractCustomAction(String name, String tooltip, Icon icon) {
        super(name, icon);
        if (tooltip != null) {
            putValue(SHORT_DESCRIPTION, tooltip);
        }
    }

    public AbstractCustomAction(String name, String tooltip, Icon icon, int mnemonic) {
        this(name, tooltip, icon);
        putValue(MNEMONIC_KEY, Integer.valueOf(mnemonic));
    }

    /**
     * The actions of the sub-menu this action stands for, or null for a plain action.
     */
    public AbstractCustomAction[] getSubAction() {
        return null;
    }

    /** True if the action is shown as a check box item. */
    public boolean isToggleAction() {
        return false;
    }

    /** The state of a toggle action. */
    public boolean isSelected() {
        return false;
    }

    /**
     * Builds the menu item of an action: a sub-menu holding the items of its sub-actions if it
     * has some (a null sub-action is a separator), otherwise a plain item.
     */
    public static JMenuItem createMenuItem(AbstractCustomAction action) {
        AbstractCustomAction[] subActions = action.getSubAction();
        if (subActions == null) {
            return new JMenuItem(action);
        }
        JMenu menu = new JMenu(action);
        for (AbstractCustomAction subAction : subActions) {
            if (subAction == null) {
                menu.addSeparator();
            } else {
                menu.add(createMenuItem(subAction));
            }
        }
        return menu;
    }
}
