/*
 * Runs startup in a fixed order on top of the base class phases: basics from fixed file names, the
 * workspace, optional file logging, a first-start check for this version, the remaining base
 * services, the domain object factory, the deserialized element data and the polymer and MS2
 * project settings. The first-start flag decides whether settings are read with true or false and
 * whether copies are written to the workspace. Any Throwable ends the process after an error
 * dialog and a log entry.
 */
package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.domainobjects.ProjectSettings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

public class ComponentManager extends AbstractComponentManager
{
    public static AbstractDomainObjectFactory domainObjectFactory;
    public static BiologicalDataService biologicalDataService;
    private static ProjectSettings projectSettings;
    private static ProjectSettings ms2ProjectSettings;


    public static void initialize()
    {
        try
        {
            initializeBasics("log4j_config.xml", "plums_config.xml");

            String defaultWorkspaceDirName = configuration.getString("DefaultWorkspaceDirectoryName");
            initializeWorkspace(defaultWorkspaceDirName);

            // Only yes, in any letter case, turns file logging on; a missing value makes
            // equalsIgnoreCase return false.
            boolean shouldLogToFile = "yes".equalsIgnoreCase(configuration.getString("shouldLogToFile"));
            if (shouldLogToFile)
            {
                Log log = logManager.getLog(ComponentManager.class);
                String logFileName = configuration.getString("LogFileName");
                if (logFileName == null)
                {
                    log.warn("Configuration property 'LogFileName' not found. Defaulting to sirius.log");
                    logFileName = "sirius.log";
                }
                // The log file sits directly in the workspace directory, so a workspace at /ws
                // with no LogFileName gives /ws/sirius.log.
                logManager.addFileLogger(workspaceManager.getWorkspaceDir().getAbsolutePath() + File.separator + logFileName);
				log.info("Started FileLogger");
            }

            // A stored version that is missing, not a String or different from the current one
            // marks a first start: stored 0.1 with current 0.2 gives true.
            Object lastStartedApplicationVersion = ((SiriusApplication)SiriusApplication.getInstance()).getRuntimeProperties().get("lastStartedApplicationFullVersion");
            boolean isThisApplicationVersionStartedFirstTime = false;
            if (!(lastStartedApplicationVersion instanceof String) ||
                !((String)lastStartedApplicationVersion).equals(ApplicationHeader.getFullVersion()))
            {
                isThisApplicationVersionStartedFirstTime = true;
            }

            initialize("default_desktop_layout.xml", "plums_spring_config.xml", "xstream.xml", isThisApplicationVersionStartedFirstTime);

            // Created before the element data is loaded, since BiologicalDataService reaches this
            // factory through getDomainObjectFactory.
            DefaultDomainObjectFactory factory = new DefaultDomainObjectFactory();
            domainObjectFactory = factory;



            String biologicalDataFileName = configuration.getString("BiologicalDataFileName");
            biologicalDataService = (BiologicalDataService)serializingManager.deserialize(biologicalDataFileName);

            String defaultProjectSettingsFileName = configuration.getString("DefaultPolymerProjectSettingsFileName");
            String defaultMS2ProjectSettingsFileName = configuration.getString("DefaultMS2ProjectSettingsFileName");

            if (isThisApplicationVersionStartedFirstTime)
            {
                Log log = logManager.getLog(ComponentManager.class);

                // Messages appear only when an earlier version was stored, so the first start of a
                // fresh installation writes its copies silently.
                if (lastStartedApplicationVersion instanceof String)
                {
                    log.info("SIRIUS version " + ApplicationHeader.getFullVersion() + " is started for the first time. Updating local storage...");
                }

                projectSettings = (ProjectSettings)serializingManager.deserialize(defaultProjectSettingsFileName, true);
                ms2ProjectSettings = (ProjectSettings)serializingManager.deserialize(defaultMS2ProjectSettingsFileName, true);

                File newFile = null;

                try
                {
                    String projectSettingsFileName = configuration.getString("DefaultPolymerProjectSettingsFileName");
                    String ms2projectSettingsFileName = configuration.getString("DefaultMS2ProjectSettingsFileName");

                    File workspaceDir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();

                    // Copies keep the configured file names but go into the workspace; if the
                    // first write throws IOException the second is skipped, and the warning names
                    // the failed file.
                    newFile = new File(workspaceDir, projectSettingsFileName);

                    serializingManager.serialize(projectSettings, newFile);

                    if (lastStartedApplicationVersion instanceof String)
                    {
                        log.info("Local application preferences have been updated to " + newFile.getAbsolutePath());
                    }

                    newFile = new File(workspaceDir, ms2projectSettingsFileName);

                    serializingManager.serialize(ms2ProjectSettings, newFile);

                    if (lastStartedApplicationVersion instanceof String)
                    {
                        log.info("Local application preferences have been updated to " + newFile.getAbsolutePath());
                    }
                }
                catch (IOException e)
                {
                    log.warn("Couldn't save preferences to " + newFile.getAbsolutePath(), e);
                }
            }
            else
            {
                // On a repeat start both settings are read with false and nothing is written back.
                projectSettings = (ProjectSettings)serializingManager.deserialize(defaultProjectSettingsFileName, false);
                ms2ProjectSettings = (ProjectSettings)serializingManager.deserialize(defaultMS2ProjectSettingsFileName, false);
            }
        }
        catch (Throwable t)
        {
            ErrorMessageDialog.showError("Failed to initialize Component Manager.", t);
            Log log = logManager.getLog(ComponentManager.class);
            log.error("Failed to initialize Component Manager.", t);
            System.exit(0);
        }
    }

	public static AbstractDomainObjectFactory getDomainObjectFactory()
	{
		return domainObjectFactory;
	}


	public static BiologicalDataService getBiologicalDataService()
	{
		return biologicalDataService;
	}

    public static ProjectSettings getProjectSettings()
    {
        return projectSettings;
    }

    public static ProjectSettings getMS2ProjectSettings()
    {
        return ms2ProjectSettings;
    }

    /**
     * Replaces the shared MS2 settings for all later getter calls; nothing here saves the new
     * object.
     */
    public static void setMS2ProjectSettings(ProjectSettings settings)
    {
        ms2ProjectSettings = settings;
    }

    public static void setProjectSettings(ProjectSettings settings) { projectSettings = settings; }
}
