package de.cydaria.bioinf.commons.ui.preferences;

import java.util.EventObject;

/**
 * A change on a preferences page: the new value and the name of the change, which tells the
 * dialog which page to commit.
 */
public class PreferencesChangedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    public PreferencesChangedEvent(Object value, String name) {
        super(value == null ? "" : value);
        this.name = name;
    }

    public Object getValue() {
        return getSource();
    }

    public String getName() {
        return name;
    }
}
