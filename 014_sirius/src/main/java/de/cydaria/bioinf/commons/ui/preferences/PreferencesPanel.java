package de.cydaria.bioinf.commons.ui.preferences;

import de.cydaria.bioinf.commons.ui.DefaultPanel;

import javax.swing.event.EventListenerList;

/**
 * A page of the preferences dialog. It shows the model's values (updateDataFromModel), writes
 * the edited values back (updateModel), and tells its listeners about every edit.
 */
public abstract class PreferencesPanel extends DefaultPanel {

    private static final long serialVersionUID = 1L;

    private final EventListenerList preferencesListeners = new EventListenerList();

    /** Writes the page's values into the model. */
    public abstract void updateModel();

    /** Shows the model's values on the page. */
    public abstract void updateDataFromModel();

    /** Saves values the page keeps between runs; nothing by default. */
    public void saveRuntimeProperties() {
    }

    public void addPreferencesChangedListener(PreferencesChangedListener listener) {
        preferencesListeners.add(PreferencesChangedListener.class, listener);
    }

    public void removePreferencesChangedListener(PreferencesChangedListener listener) {
        preferencesListeners.remove(PreferencesChangedListener.class, listener);
    }

    protected void firePreferencesChangedEvent(PreferencesChangedEvent event) {
        for (PreferencesChangedListener listener : preferencesListeners.getListeners(PreferencesChangedListener.class)) {
            listener.eventOccured(event);
        }
    }
}
