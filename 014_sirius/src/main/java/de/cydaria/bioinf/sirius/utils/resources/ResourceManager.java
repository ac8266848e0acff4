package de.cydaria.bioinf.sirius.utils.resources;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.utils.Utils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps resource keys from the "ResourcesMap" configuration entry to resolved URLs.
 */
public class ResourceManager
{

    /**
     * Keys are configuration names and values are URLs; it stays empty until initialize() runs.
     */
    private Map resources;

    public ResourceManager()
    {
        this.resources = new HashMap();
    }

    /**
     * Initializes the <CODE>ResourceManager</CODE>: reads the configuration to load the resources.
     * @throws InvalidResourceConfigurationException
     */
    public void initialize() throws InvalidResourceConfigurationException
    {
        doInitialization();
    }

    private void doInitialization() throws InvalidResourceConfigurationException
    {
        Map confResourceMap = AbstractComponentManager.getConfiguration().getStringMap("ResourcesMap");

        // The first IOException stops the loop, but entries resolved before it stay in the map.
        try
        {
            String resourceKey;
            for(Iterator i = confResourceMap.keySet().iterator(); i.hasNext();)
            {
                resourceKey = (String)i.next();
                resources.put(resourceKey, Utils.getResourceUrl((String)confResourceMap.get(resourceKey)));
            }
        }
        catch(IOException e)
        {
            throw new InvalidResourceConfigurationException(e.getMessage(), e);
        }

    }

    /**
     * Gets the <CODE>URL</CODE> of a resource. To do that, the key corresponding to the resource have to be given.
     * The key may be defined in the configuration.
     * @param resourceKey : the key of the resource.
     * @return the resource corresponding to the key.
     */
    public URL getResourceUrl(String resourceKey)
    {
        // Returns null for a key that is not configured, or one requested before initialize().
        return (URL)resources.get(resourceKey);
    }

}
