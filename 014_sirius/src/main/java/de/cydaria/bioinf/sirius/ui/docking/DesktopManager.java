/*
 * Builds and runs the application's docking layout: a main DockingDesktop holds the view panels
 * (project explorer, properties, console) and a nested data desktop, where data components open as
 * tabs. Every dockable is created by one CustomDockableResolver, and that resolver's map is the
 * registry for lookups and deletions. initialize must run before any other method, because it
 * creates the resolver and both desktops. After that, layouts are read with load and written with
 * save, stop saves to the default file, and the listeners move the ActionManager's target as the
 * active data panel changes.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableContainerFactory;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.RelativeDockablePosition;
import com.vlsolutions.swing.docking.TabbedDockableContainer;
import com.vlsolutions.swing.docking.event.DockableSelectionEvent;
import com.vlsolutions.swing.docking.event.DockableSelectionListener;
import com.vlsolutions.swing.docking.event.DockableStateChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;
import com.vlsolutions.swing.docking.event.DockingActionEvent;
import com.vlsolutions.swing.docking.event.DockingActionListener;
import com.vlsolutions.swing.docking.ui.DockingUISettings;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentFactoryManager;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.ExplorerNodePropertiesPanel;
import de.cydaria.bioinf.sirius.ui.FindDialog;
import de.cydaria.bioinf.sirius.ui.LogPanel;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerPanel;
import de.cydaria.bioinf.sirius.ui.actions.ActionManager;
import de.cydaria.bioinf.sirius.utils.Utils;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;

public class DesktopManager implements DockingActionListener {
    /**
     * Used when no file name is given, and as the bundled fallback that load(String) reads.
     */
    private String defaultConfigFileName = "default_desktop_layout.xml";

    // Desktop Components
    private CustomDockableResolver resolver;
    /**
     * The outer desktop, which holds the view panels and the dockable for the data desktop.
     */
    private DockingDesktop desktop;
    /**
     * The nested desktop taken from the resolver's data desktop dockable; data components are
     * registered here, not on the main desktop.
     */
    private DockingDesktop dataDesktop;

    private Log log;

    public DesktopManager() {
        // Null keeps the default layout file name.
        this(null);
    }

    public DesktopManager(String defaultConfigFileName) {
        if (defaultConfigFileName != null) this.defaultConfigFileName = defaultConfigFileName;
        this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
    }

    public void initialize() throws IOException, InvalidDesktopConfigurationException {
        log.info("Initializing desktop...");
        // Components come first, because addListeners attaches to dataDesktop, which
        // initComponents creates.
        initComponents();
        addListeners();
    }

    private void initComponents() throws IOException, InvalidDesktopConfigurationException {
        this.resolver = new CustomDockableResolver();

        // set the custom dockable container factory
        DockableContainerFactory.setFactory(new CustomDockableContainerFactory());

        // The title font entry is put after installUI so that it replaces the value the library
        // installs instead of being overwritten by it.
        DockingUISettings.getInstance().installUI();
        UIManager.put("DockViewTitleBar.titleFont", new Font("Arial", Font.PLAIN, 12));

        // Setup the docking desktop
        desktop = new DockingDesktop("Main Desktop");

        // Registers this manager as the listener that approves docking actions.
        desktop.addDockingActionListener(this);

        // Creating the data desktop
        Dockable dataDesktopDockable = resolver.createDesktopDockable();
        // The cast holds because createDesktopDockable wraps a DockingDesktop; the nested desktop
        // is then registered on the main desktop like any other dockable.
        dataDesktop = (DockingDesktop)dataDesktopDockable.getComponent();
        // Registration only makes a dockable known to the desktop; where it appears comes from a
        // loaded layout or from setVisible.
        desktop.registerDockable(dataDesktopDockable);

        ComponentFactoryManager fManager = AbstractComponentManager.getComponentFactoryManager();
        // The explorer and properties panels name the main factory key, so DefaultDockable builds
        // them through that factory.
        String factoryKey = fManager.MAIN_FACTORY_KEY;

        // Creating project explorer panel
        ComponentInfo info = new ComponentInfo(ProjectExplorerPanel.class.getName(), "Project Explorer");
        info.setIconKey("TreeExplorerIcon");
        info.setFactoryClass(factoryKey);

        desktop.registerDockable(resolver.createDockable(info));

        // Creating properties panel
        info = new ComponentInfo(ExplorerNodePropertiesPanel.class.getName(), "Properties");
        info.setIconKey("PropertiesIcon");
        info.setFactoryClass(factoryKey);

        desktop.registerDockable(resolver.createDockable(info));

        // The console gets no factory class; if no factory is found for it, DefaultDockable
        // creates LogPanel by reflection from its class name.
        info = new ComponentInfo(LogPanel.class.getName(), "Console");
        info.setIconKey("ConsoleViewIcon");

        desktop.registerDockable(resolver.createDockable(info));
    }

    private void addListeners() {
        // Adding DockableSelectionListener to the dataDesktop
        dataDesktop.addDockableSelectionListener(new DockableSelectionListener() {
            @Override
            public void selectionChanged(DockableSelectionEvent dockableSelectionEvent) {
                // The selection is read from the desktop instead of from the event.
                Dockable dockable = dataDesktop.getSelectedDockable();
                if (dockable != null) {
                    Component component = dockable.getComponent();

                    // Setting new target for the ActionManager
                    if (component instanceof CompoundCandidatesPanel) {
                        CompoundCandidatesPanel compoundCandidatesPanel = (CompoundCandidatesPanel)component;

                        // createInstance is called again with the new panel only when a find
                        // dialog already exists, so a selection never creates the first one.
                        if (FindDialog.isInstanciated())
                            FindDialog.createInstance(null, compoundCandidatesPanel, false);

                        ActionManager.getInstance(null).targetChanged(compoundCandidatesPanel);
                    }
                }
            }
        });


        // One listener serves both desktops: any docking, closing or hiding clears the target, and
        // a later selection of a candidate panel sets it again.
        DockableStateChangeListener stateChangeListener = new DockableStateChangeListener() {
            @Override
            public void dockableStateChanged(DockableStateChangeEvent dockableStateChangeEvent) {
                // Reset the action target on any state change
                ActionManager.getInstance(null).targetChanged(null);
            }
        };
        desktop.addDockableStateChangeListener(stateChangeListener);
        // Result tabs open and close on the data desktop; the actions that depend on open tabs
        // (Close All, Find, ...) follow them only if its changes are heard too.
        dataDesktop.addDockableStateChangeListener(stateChangeListener);
    }

    /**
     * The data desktop's own dockable is registered on the main desktop, so it is not counted
     * here.
     */
    public boolean dataDockableIsEmpty() {
        return (dataDesktop.getDockables().length == 0);
    }

    public void deleteAllDataDockables() {
        Map<String, Dockable> dockables = resolver.getDockables();

        // The keys are copied to an array first, because deleteDockable removes entries from the
        // same HashMap during the loop, and iterating its key set directly would fail.
        Object[] keys = dockables.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            String key = (String)keys[i];
            // We don't want to delete the main data desktop dockable
            DockKey dockKey = getDockableById(key).getDockKey();
            // Matches the group by the name of DATA_GROUP and skips the data desktop key. For
            // example, with DATA_DESKTOP, two data tabs and the three view panels registered, only
            // the two tabs are deleted.
            if (dockKey.getDockGroup().getName().equals("Data") && !key.equals(DockingConstants.DATA_DESKTOP_KEY)) {
                deleteDockable(key);
            }
        }
    }

    public void deleteDockable(String key) {
        // Unknown keys are ignored. Otherwise the dockable is removed from the data desktop's
        // layout, unregistered there, and dropped from the registry; this works on dataDesktop
        // only.
        Dockable d = resolver.getDockables().get(key);

        if (d != null) {
            dataDesktop.remove(d);
            dataDesktop.unregisterDockable(d);
            resolver.remove(key);
        }
    }

    public Dockable getDockableById(String key) {
        return resolver.getDockables().get(key);
    }

    public JComponent getDesktop(){
        return desktop;
    }
    
    public void setSelectedDockable(Dockable dockable) {
        // Only a dockable inside a tab container is switched to; a dockable docked alone is left
        // as it is.
        TabbedDockableContainer tabbedContainer = DockingUtilities.findTabbedDockableContainer(dockable);
        if (tabbedContainer != null) {
            tabbedContainer.setSelectedDockable(dockable);
        }
    }

    public void load(String fileName) throws InvalidDesktopConfigurationException {
        // Null means the default file. A file with this name in the workspace directory is used
        // first; otherwise the bundled default layout is used, whatever name was asked for. For
        // example, load("my.xml") with no my.xml in the workspace reads
        // default_desktop_layout.xml.
        if (fileName == null) fileName = defaultConfigFileName;
        File dir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();

        File file = new File(dir, fileName);

        URL url = null;

        try {

            if (file.exists()) {
                url = file.toURI().toURL();
            } else {
                url = Utils.getFileUrl(defaultConfigFileName);
            }

        } catch (Exception e) {
            throw new InvalidDesktopConfigurationException("Error while loading desktop layout from file "   + url, e);
        }

        // If the bundled layout cannot be found and the URL is null, load(URL) reports it as an
        // InvalidDesktopConfigurationException.
        load(url);
    }

    public void load(URL url) throws InvalidDesktopConfigurationException {
        if (url == null) throw new InvalidDesktopConfigurationException("Error while loading desktop layout from file: url is null!");

        // The stream is closed by try-with-resources, and any open, read or parse error is wrapped
        // together with the URL.
        try (InputStream in = url.openStream()) {
            log.info("Reading layout from " + url);
            desktop.readXML(in);
        } catch (Exception e) {
            throw new InvalidDesktopConfigurationException("Error while loading desktop layout from file " + url, e);
        }

    }

    public void save(String fileName) {
        // Writes to the workspace directory and creates the file if it is missing. Errors are only
        // logged and never thrown, so callers such as stop see no exception.
        if (fileName == null) fileName = defaultConfigFileName;
        File dir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();

        File file = new File(dir, fileName);

        try {
            if (!file.exists()) file.createNewFile();
            log.info("Writing actual desktop layout to " + file.getAbsolutePath());
            try (FileOutputStream out = new FileOutputStream(file)) {
                desktop.writeXML(out);
            }
        } catch(Exception e) {
            log.error("Error while writing desktop layout to file " + fileName, e);
        }
    }

    public void toggleVisibility(DockableState state) {
        // The location is read from the dockable's key. A closed or auto-hidden dockable is added
        // back at its remembered position when the position's anchor mask is non-zero, and at the
        // desktop's default place otherwise; any other state is closed.
        DockableState.Location dockState = state.getDockable().getDockKey().getLocation();

        // CLOSED: hidden, HIDDEN: auto-hidden
        if (dockState == DockableState.Location.CLOSED || dockState == DockableState.Location.HIDDEN) {
            RelativeDockablePosition position = state.getPosition();
            if (position.getAnchors() != 0) {
                desktop.addDockable(state.getDockable(), state.getPosition());
            } else {
                desktop.addDockable(state.getDockable());
            }
        } else {
            desktop.close(state.getDockable());
        }
    }

    public void setVisible(ComponentInfo component, boolean visible) {
        // Looking for the dockable
        Dockable dockable = resolver.getDockables().get(component.getId());
        if (dockable == null) {
            // Create the dockable
            dockable = resolver.createDockable(component);

            // If this is a data component, register it with the data desktop,
            // else, append it to the extra components
            if (component instanceof DataComponentInfo) {
                dataDesktop.registerDockable(dockable);
            } else {
                desktop.registerDockable(dockable);
            }
        }

        if (visible) {
            // If this is a data component
            if (component instanceof DataComponentInfo) {
                DockableState dockableState = dataDesktop.getDockableState(dockable);
                // If it is not docked
                if (!dockableState.isDocked()) {
                    // A data dockable that is not docked joins the first docked data dockable
                    // other than itself as a tab at position 0, selected. For example, with tabs A
                    // and B docked, opening C makes it the first tab in A's container.
                    boolean opened = false;
                    DockableState[] dockables = dataDesktop.getDockables();
                    // Checking all docked dockables to see if an instance is docked in order to tab this new one on the same place
                    for (DockableState ds : dockables) {
                        if (ds.isDocked() && ds.getDockable() != dockable) {
                            dataDesktop.createTab(ds.getDockable(), dockable, 0, true);
                            opened = true;
                            break;
                        }
                    }
                    // If no other instance is docked, open a new window
                    if (!opened) {
                        // When nothing else is docked, the dockable opens on its own.
                        dataDesktop.addDockable(dockable);
                    }
                } else {
                    // Set focus on the dockable
                    dockable.getComponent().requestFocusInWindow();
                    // The dockable is already docked, so it is not added a second time; instead
                    // its tab is selected, which does nothing outside a tab container.
                    setSelectedDockable(dockable);
                }
            } else {
                // If it is a view component, add it to the main desktop
                desktop.addDockable(resolver.resolveDockable(component.getId()));
            }
        } else {
            // If we want to set not visible, close it
            if (component instanceof DataComponentInfo) {
                // The lookup cannot miss here, because the dockable was put in the registry above
                // if it was absent.
                dataDesktop.close(resolver.resolveDockable(component.getId()));
            } else {
                desktop.close(resolver.resolveDockable(component.getId()));
            }
        }
    }

    @Override
    public boolean acceptDockingAction(DockingActionEvent dockingActionEvent) {
        return true;
    }

    @Override
    public void dockingActionPerformed(DockingActionEvent dockingActionEvent) {
    }

    public void stop() {
        log.info("Stopping Desktop Manager");
        // Writes the current layout to the default file, which load(null) reads back.
        save(null);
    }
}
