/*
 * A Dockable that pairs a DockKey with either a finished component or a ComponentInfo from which
 * the component is built on the first getComponent call. The built component is kept in the field,
 * so later calls return the same instance.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ui.ComponentFactory;

import java.awt.Component;

public class DefaultDockable implements Dockable {
    private Component component;
    private DockKey key;

    private ComponentInfo info;

    public DefaultDockable(Component component, DockKey key) {
        this.component = component;
        this.key = key;
    }

    public DefaultDockable(ComponentInfo info, DockKey key) {
        this.info = info;
        this.key = key;
    }

    @Override
    public Component getComponent() {
        // Creation is tried only while no component is held; if it fails the field stays null, and
        // the next call tries again.
        if ((component == null) && (info != null)) {
            try {
                ComponentFactory factory = AbstractComponentManager.getComponentFactoryManager().get(info.getFactoryClass());
                if (factory != null) {
                    // The factory receives only the id, which DesktopManager sets to the panel's
                    // class name.
                    component = factory.createComponent(info.getId());
                } else {
                    // no factory: instantiate the class named by the id
                    component = (Component) Class.forName(info.getId()).newInstance();
                }
            } catch (InstantiationException e) {
                // Each of these failures is printed and swallowed, and getComponent then returns
                // null.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } 
        }

        return component;
    }

    @Override
    public DockKey getDockKey() {
        return key;
    }

    public ComponentInfo getComponentInfo() {
        return info;
    }
}
