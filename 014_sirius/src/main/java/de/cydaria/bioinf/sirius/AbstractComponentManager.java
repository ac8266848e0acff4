/*
 * Holds the application's shared services in static fields and builds them in three phases that
 * must run in order: initializeBasics sets up logging, configuration and persistent preferences,
 * initializeWorkspace creates the workspace manager, and initialize creates resources, cloning
 * utilities, serialization, component factories and the desktop. initialize reads a configuration
 * key, so initializeBasics must have run first. If any step of a phase throws, that phase shows an
 * error dialog and ends the process with exit status 1. Each getter returns null until its phase
 * has run.
 */
package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.ui.docking.DesktopManager;
import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.LogManager;
import de.cydaria.bioinf.sirius.utils.configuration.Configuration;
import de.cydaria.bioinf.sirius.utils.resources.ResourceManager;

public abstract class AbstractComponentManager
{
    /**
     * Static, so every subclass and caller in the JVM sees one shared set of services, each
     * assigned by its initialization phase.
     */
    protected static LogManager logManager;
    protected static Configuration configuration;
    protected static PersistentPreferences persistentPreferences;
    protected static WorkspaceManager workspaceManager;
    protected static CloningUtils cloningUtils;
    protected static ResourceManager resourceManager;
    protected static ComponentFactoryManager componentFactoryManager;
    protected static DesktopManager desktopManager;
    protected static SerializingManager serializingManager;


    protected static void initializeBasics(String logConfigFileName, String configFileName)
    {
        try
        {
            // The log manager is built before anything else here, because any code that fetches a
            // Log through getLogManager needs it in place.
            logManager = new LogManager(logConfigFileName);
            logManager.initialize();

            configuration = new Configuration(configFileName);
            configuration.initialize();

            persistentPreferences = new PersistentPreferences();
        }
        catch (Throwable t)
        {
            // Catching Throwable means errors as well as exceptions stop the process here, so a
            // later phase never runs on half-built services.
            ErrorMessageDialog.showError("Failed to initialize Abstract Component Manager.", t);
            System.exit(1);
        }
    }


    protected static void initializeWorkspace(String defaultWorkspaceDirName)
    {
        try
        {
            workspaceManager = new WorkspaceManager(defaultWorkspaceDirName);
            workspaceManager.initialize();
        }
        catch (Throwable t)
        {
            ErrorMessageDialog.showError("Failed to initialize Abstract Component Manager.", t);
            System.exit(1);
        }
    }


    protected static void initialize(String defaultDesktopConfigFileName, String springConfigFileName, String xstreamFileName, boolean createNew)
    {
        try
        {
            resourceManager = new ResourceManager();
            resourceManager.initialize();

            cloningUtils = new CloningUtils();

            // createNew is passed straight through; ComponentManager sets it true when the running
            // version differs from the last one started.
            serializingManager = new SerializingManager(xstreamFileName);
            serializingManager.initialize(createNew);


            componentFactoryManager = new ComponentFactoryManager();
            componentFactoryManager.initialize();

            // The desktop manager is built with the default layout file name, then loaded from the
            // file named by the DesktopConfigFileName key.
            desktopManager = new DesktopManager(defaultDesktopConfigFileName);
            desktopManager.initialize();

            String desktopConfigFileName = configuration.getString("DesktopConfigFileName");
            desktopManager.load(desktopConfigFileName);
        }
        catch (Throwable t)
        {
            ErrorMessageDialog.showError("Failed to initialize Abstract Component Manager.", t);
            System.exit(1);
        }
    }

    public static LogManager getLogManager()
    {
        return logManager;
    }

    public static Configuration getConfiguration()
    {
        return configuration;
    }

    public static PersistentPreferences getPersistentPreferences()
    {
        return persistentPreferences;
    }

    public static DesktopManager getDesktopManager()
    {
        return desktopManager;
    }

    public static ComponentFactoryManager getComponentFactoryManager()
    {
        return componentFactoryManager;
    }

    public static ResourceManager getResourceManager()
    {
        return resourceManager;
    }

    public static CloningUtils getCloningUtils()
    {
        return cloningUtils;
    }

    public static SerializingManager getSerializingManager()
    {
        return serializingManager;
    }

    public static WorkspaceManager getWorkspaceManager()
    {
        return workspaceManager;
    }
}
