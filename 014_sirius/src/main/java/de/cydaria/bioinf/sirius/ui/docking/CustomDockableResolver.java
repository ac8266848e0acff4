/*
 * Creates dockables and stores each one in a map under its key string; that map acts as the
 * registry DesktopManager uses for lookup and deletion, and resolveDockable answers lookups by
 * key. createDesktopDockable builds the fixed data desktop entry. createDockable builds panels
 * from a ComponentInfo: a DataComponentInfo goes into the Data group with its component supplied
 * at once, and any other info goes into the View group, where the component is built later by
 * DefaultDockable.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableResolver;
import com.vlsolutions.swing.docking.DockingDesktop;

import de.cydaria.bioinf.sirius.AbstractComponentManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;

public class CustomDockableResolver implements DockableResolver {
    private Log log;
    /**
     * Holds every dockable created here; creating another one with the same id replaces the
     * earlier entry.
     */
    private Map<String, Dockable> dockables;

    public CustomDockableResolver() {
        this.dockables = new HashMap<String, Dockable>();
        this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
    }

    @Override
    public Dockable resolveDockable(String key) {
        Dockable d = dockables.get(key);
        if (d == null) {
            // An unknown key is logged, and null is returned to the caller.
            log.error("Unable to resolve dockable with key " + key);
        }
        return d;
    }

    public Dockable createDesktopDockable() {
        log.info("Creating dockable desktop...");
        CustomDockKey key = new CustomDockKey();
        // The data desktop cannot be auto-hidden, maximized or closed, and hides its title bar, so
        // it stays a fixed host area.
        key.setAutoHideEnabled(false);
        key.setMaximizeEnabled(false);
        key.setCloseEnabled(false);
        key.setShowTitleBar(false);
        key.setDockGroup(DockingConstants.DATA_GROUP);
        key.setKey(DockingConstants.DATA_DESKTOP_KEY);
        // A weight of 1.0 lets this area take the extra space on resize, while view panels get
        // 0.0.
        key.setResizeWeight(1.0f);
        key.setName("Data Desktop");


        // The component is a nested DockingDesktop, which DesktopManager casts back from
        // getComponent.
        Dockable d = new DefaultDockable(new DockingDesktop(key.getName()), key);
        dockables.put(key.getKey(), d);

        return d;
    }

    public Dockable createDockable(ComponentInfo info) {
        CustomDockKey key = new CustomDockKey();

        key.setKey(info.getId());
        key.setName(info.getTitle());
        key.setAutoHideEnabled(false);

        // A null or empty icon key, or one that cannot be found, leaves the key without an icon;
        // only the not-found case is logged.
        if (info.getIconKey() != null && !info.getIconKey().isEmpty()) {
            URL iconURL = AbstractComponentManager.getResourceManager().getResourceUrl(info.getIconKey());
            if (iconURL != null) key.setIcon(new ImageIcon(iconURL));
            else {
                log.warn("Couldn't find an icon " + info.getIconKey() + " for component " + info.getId());
            }
        }

        Dockable d = null;

        if (info instanceof DataComponentInfo) {
            key.setDockGroup(DockingConstants.DATA_GROUP);
            key.setResizeWeight(1.0f);

            // Data components already exist, so they are wrapped directly.
            d = new DefaultDockable(((DataComponentInfo)info).getComponent(), key);
        } else {
            key.setDockGroup(DockingConstants.VIEW_GROUP);
            key.setResizeWeight(0.0f);

            // View panels pass the info itself, so their component is created only when it is
            // first requested.
            d = new DefaultDockable(info, key);
        }
        dockables.put(info.getId(), d);
        return d;
    }

    public void remove(String key) {
        dockables.remove(key);
    }

    /**
     * Returns the live map, so callers that remove entries change the registry.
     */
    public Map<String, Dockable> getDockables() {
        return dockables;
    }
}
