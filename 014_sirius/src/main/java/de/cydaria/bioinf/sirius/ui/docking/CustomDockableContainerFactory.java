/*
 * Picks the container the docking library wraps around a single dockable: a CustomDockView for
 * desktop and split parents, and the library's TabbedDockView inside tab containers.
 */
package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DefaultDockableContainerFactory;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableContainerFactory;
import com.vlsolutions.swing.docking.SingleDockableContainer;
import com.vlsolutions.swing.docking.TabbedDockView;

public class CustomDockableContainerFactory extends DefaultDockableContainerFactory {
    public CustomDockableContainerFactory() {
        super();
    }

    @Override
    public SingleDockableContainer createDockableContainer(Dockable base, DockableContainerFactory.ParentType placeholderType) {
        switch(placeholderType){
            case PARENT_DESKTOP:
                // The desktop and split cases both build collapsible views, because the
                // one-argument constructor passes true.
                return new CustomDockView(base, true);
            case PARENT_TABBED_CONTAINER:
                return new TabbedDockView(base);
            case PARENT_SPLIT_CONTAINER:
                return new CustomDockView(base);
            default :
                // An unknown parent type fails at once with a RuntimeException instead of
                // returning null.
                throw new RuntimeException("Wrong dockable container type");
        }
    }
}
