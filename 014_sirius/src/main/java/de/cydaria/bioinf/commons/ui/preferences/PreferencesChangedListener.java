package de.cydaria.bioinf.commons.ui.preferences;

import java.util.EventListener;

/**
 * Told about every change on a preferences page.
 */
public interface PreferencesChangedListener extends EventListener {

    void eventOccured(PreferencesChangedEvent event);
}
