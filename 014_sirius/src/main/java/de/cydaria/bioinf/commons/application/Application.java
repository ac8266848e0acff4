package de.cydaria.bioinf.commons.application;

import org.jdesktop.application.SingleFrameApplication;

/**
 * Base class of the desktop programs: a single-frame application of the Swing application
 * framework whose subclasses build their window in startup() and save their state in shutdown().
 */
public abstract class Application extends SingleFrameApplication {

    /**
     * Subclasses call super first and then build and show their main component.
     */
    @Override
    protected void startup() {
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
