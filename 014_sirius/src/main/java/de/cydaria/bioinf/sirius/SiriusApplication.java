package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.commons.application.Application;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;
import de.cydaria.bioinf.sirius.ui.MainMenu;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class SiriusApplication extends Application {

    protected RuntimePropertiesConfiguration runtimeProperties = null;

    /**
     * Initialises the ComponentManager, shows the desktop and sets up the main menu and the
     * application icon.
     *
     * @see Application#startup()
     */
    @Override
    protected void startup() {
        super.startup();

        //this where the main components and properties of the application are created
        ComponentManager.initialize();
        //add desktop (as defined in ComponentManager) to application
        show(ComponentManager.getDesktopManager().getDesktop());

        //add MainMenu
        MainFrameCtrl mainFrameCtrl = (MainFrameCtrl) ComponentManager.getComponentFactoryManager().get(ComponentFactoryManager.MAIN_FACTORY_KEY);
        this.getMainView().setMenuBar(new MainMenu(mainFrameCtrl));
        mainFrameCtrl.setView(this.getMainFrame());

        Image siriusImage = null;
        URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("SiriusIcon");
        if (iconUrl != null) {
            siriusImage = new ImageIcon(iconUrl).getImage();
        }
        getMainFrame().setIconImage(siriusImage);
    }

    /**
     * Shuts down the application and saves the settings.
     *
     * @see org.jdesktop.application.Application#shutdown()
     */
    @Override
    public void shutdown() {
        super.shutdown();

        //save the dock layout into the workspace
        ComponentManager.getDesktopManager().stop();

        //save the last used version number
        this.getRuntimeProperties().put(RuntimePropertiesConfiguration.LAST_STARTED_APPLICATION_FULL_VERSION, ApplicationHeader.getFullVersion());
        this.getRuntimeProperties().save(this.getContext());
    }

    /**
     * Gets the current instance of the application.
     *
     * @return the current instance.
     */
    public static Application getInstance() {
        return (Application) getInstance(SiriusApplication.class);
    }

    /**
     * Launches the application. This calls {@link #startup()}.
     *
     * @param args Command-line arguments given to the program.
     */
    public static void main(String[] args) {
        launchApplication(SiriusApplication.class, args);
    }

    /**
     * The configuration for runtime properties (e.g. latest import directory). The properties are loaded
     * on first access and saved on shutdown.
     *
     * @return configuration for runtime properties
     */
    public RuntimePropertiesConfiguration getRuntimeProperties() {
        if (this.runtimeProperties == null) {
            this.runtimeProperties = new RuntimePropertiesConfiguration();
            this.runtimeProperties.initialize(getContext());
        }
        return this.runtimeProperties;
    }
}
