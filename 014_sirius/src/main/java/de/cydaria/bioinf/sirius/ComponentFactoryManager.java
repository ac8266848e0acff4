/*
 * Keeps component factories in a map keyed by class name; initialize registers a new MainFrameCtrl
 * under MAIN_FACTORY_KEY, and get returns null for any other key or before initialize.
 */
package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.sirius.ui.ComponentFactory;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;

import java.util.HashMap;
import java.util.Map;

public class ComponentFactoryManager
{
    public final static String MAIN_FACTORY_KEY = MainFrameCtrl.class.getName();

    Map<String, ComponentFactory> factories = new HashMap<String, ComponentFactory>();

    public void initialize()
    {
        MainFrameCtrl mainFramelCtrl = new MainFrameCtrl();
        factories.put(MAIN_FACTORY_KEY, mainFramelCtrl);
    }

    public ComponentFactory get(String factoryKey)
    {
        return factories.get(factoryKey);
    }
}
