package de.cydaria.bioinf.sirius.ui.docking;

/**
 * Describes a view of the desktop: its id (the class name of its component), its title, the
 * resource key of its icon, and the key of the factory that builds its component (none: the
 * class is instantiated directly).
 */
public class ComponentInfo {

    private final String id;
    private final String title;
    private String iconKey;
    private String factoryClass;

    public ComponentInfo(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public String getFactoryClass() {
        return factoryClass;
    }

    public void setFactoryClass(String factoryClass) {
        this.factoryClass = factoryClass;
    }
}
