package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.sirius.ui.wizard.WorkspaceWizard;

import java.io.File;

import org.apache.commons.logging.Log;

/**
 * Holds an initialized workspace directory. Used to determine where to save
 * nearly every data.
 */
public class WorkspaceManager {

    /**
     * Key of the user preference entry for the workspace directory.
     */
    public static final String WORKSPACE_LOCATION_PERSISTENT_PREFERENCE = "WorkspaceLocation";

    /**
     * Log
     */
    private Log log;

    /**
     * The name of the working directory (e.g. ".plums-workspace"). A default working
     * directory with this name is proposed in the user's home.
     */
    private String workspaceDirName = ".plums-workspace";

    /**
     * The workspace directory
     */
    private File workspaceDir;

    /**
     * Initializes a WorkspaceManager with default values
     */
    public WorkspaceManager() {
        this(null);
    }

    /**
     * Initializes a WorkspaceManager with a given preference for the workspace directory
     * name.
     *
     * @param defaultWorkspaceDirName The preferred workspace directory name (e.g. ".plums-workspace")
     */
    public WorkspaceManager(String defaultWorkspaceDirName) {
        //set workspace dir if configured
        if (defaultWorkspaceDirName != null)
            this.workspaceDirName = defaultWorkspaceDirName;

        this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
    }

    /**
     * Checks if the workspace directory has already been set up by a previous
     * program start. If yes, this directory is used. Otherwise, a sets up a new
     * directory. It proposes a directory with the configured name (e.g. ".plums-workspace")
     * in the user's home directory.
     * This workspace directory has to be writable.
     *
     * @throws InvalidWorkspaceException When no valid workspace directory can be initialized (e.g. not writable).
     */
    public void initialize() throws InvalidWorkspaceException {
        //try to retreive workspace from preferences
        String workspaceLocation = null;
        boolean isValid = false;
        if (AbstractComponentManager.getPersistentPreferences().get(WORKSPACE_LOCATION_PERSISTENT_PREFERENCE, null) != null) {
            workspaceLocation = AbstractComponentManager.getPersistentPreferences().get(WORKSPACE_LOCATION_PERSISTENT_PREFERENCE, null);
        }
        if (workspaceLocation != null) {
            File file = new File(workspaceLocation);
            isValid = file.exists() && file.isDirectory() && file.canWrite();
        }
        //if it was not possible to retreive the workspace from preferences or an invalid workspace was set up,
        //ask the user
        if (workspaceLocation == null || !isValid) {
            File file = WorkspaceWizard.showWorkspaceWizard(null, new File(System.getProperty("user.home"), this.workspaceDirName));
            if (file != null) {
                workspaceLocation = file.getAbsolutePath();
            }
            if (file == null) {
                throw new InvalidWorkspaceException("Couldn't initialize a workspace, quiting...");
            }
        }
        File workspaceDir = new File(workspaceLocation);

        //save the workspace directory into preferences
        setWorkspaceDir(workspaceDir);
        AbstractComponentManager.getPersistentPreferences().put(WORKSPACE_LOCATION_PERSISTENT_PREFERENCE, workspaceDir.getAbsolutePath());
        this.log.info("Set workspace directory to " + workspaceDir.getAbsolutePath());

        //let the workspace directory be created if it does not exist
        if (!workspaceDir.exists() && workspaceDir.getParent() != null && workspaceDir.getParentFile().canWrite()) {
            this.log.info("Creating workspace directory in " + workspaceDir.getAbsolutePath());
            workspaceDir.mkdirs();
        }

    }

    /**
     * Gets the workspace directory
     *
     * @return The workspace directory
     */
    public File getWorkspaceDir() {
        return workspaceDir;
    }

    /**
     * Sets the workspace dir
     *
     * @param workspaceDir New directory that should be used as workspace
     */
    public void setWorkspaceDir(File workspaceDir) {
        this.workspaceDir = workspaceDir;
    }

    /**
     * Checks whether a file exists in the workspace. Can be used for referencing and writing
     * files to the workspace.
     *
     * @param fileName File name of the file (relative to the workspace)
     * @return The file if it exists in the workspace, otherwise null
     */
    public File exists(String fileName) {
        if (fileName == null)
            return null;
        File file = new File(workspaceDir, fileName);
        if (file.exists())
            return file;
        else
            return null;
    }
}
