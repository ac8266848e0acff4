package de.cydaria.bioinf.commons.application;

import java.awt.Dimension;

import org.jdesktop.application.SingleFrameApplication;

/**
 * Base class of the desktop programs: a single-frame application of the Swing application
 * framework whose subclasses build their window in startup() and save their state in shutdown().
 */
public abstract class Application extends SingleFrameApplication {

    /** Size of the main window when no earlier size has been saved. */
    public static final Dimension DEFAULT_MAIN_FRAME_SIZE = new Dimension(1100, 750);

    /**
     * Gives the main window its first size (a size saved by an earlier run replaces it when the
     * window is shown). Subclasses call super first and then build and show their main component.
     */
    @Override
    protected void startup() {
        getMainFrame().setPreferredSize(DEFAULT_MAIN_FRAME_SIZE);
    }

    /**
     * Saves the session state of the main window (size and location) through the framework.
     */
    @Override
    public void shutdown() {
        super.shutdown();
    }

    /**
     * Creates the application of the given class on the event thread and starts it.
     */
    public static void launchApplication(Class<? extends Application> applicationClass, String[] args) {
        launch(applicationClass, args);
    }
}
