package de.cydaria.bioinf.sirius;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * User preferences that outlive the program (e.g. the workspace location), kept in the user's
 * java.util.prefs node of this package.
 */
public class PersistentPreferences {

    private final Preferences node;

    public PersistentPreferences() {
        this.node = Preferences.userNodeForPackage(PersistentPreferences.class);
    }

    /** The stored value, or def if there is none. */
    public String get(String key, String def) {
        return node.get(key, def);
    }

    /** Stores the value and writes it through to the backing store at once. */
    public void put(String key, String value) {
        node.put(key, value);
        try {
            node.flush();
        } catch (BackingStoreException e) {
            AbstractComponentManager.getLogManager().getLog(getClass()).warn("Couldn't store preference " + key, e);
        }
    }
}
