package de.cydaria.bioinf.sirius.ui.docking;

import com.vlsolutions.swing.docking.DefaultDockableContainerFactory;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.SingleDockableContainer;
import com.vlsolutions.swing.docking.TabbedDockView;

public class CustomDockableContainerFactory extends DefaultDockableContainerFactory {
    public CustomDockableContainerFactory() {
        super();
    }

    @Override
    public SingleDockableContainer createDockableContainer(Dockable base, int placeholderType) {
        switch(placeholderType){
            case 0:
                return new CustomDockView(base, true);
            case 1:
                return new TabbedDockView(base);
            case 2:
                return new CustomDockView(base);
            default :
                throw new RuntimeException("Wrong dockable container type");
        }
    }
}
