package de.cydaria.bioinf.sirius.utils.configuration;

import de.cydaria.bioinf.sirius.utils.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Wraps general configuration, trying to do as much as possible for the user.
 */
public class Configuration {

	/**
	 * Default file name, used unless a non-null name is passed to the constructor or set later.
	 */
	private String configFileName = "config.xml";

	public Configuration() {

	}

	/**
	 * A null name keeps the default "config.xml".
	 */
	public Configuration(String configFileName) {
		if (configFileName != null) {
			this.configFileName = configFileName;
		}
	}

	/**
	 * Maps each top-level key to a ConfigurationItem, ConfigurationItemList or
	 * ConfigurationItemMap, depending on which element defined it. The getters cast to the kind
	 * they expect, so reading a key through the wrong kind of getter throws ClassCastException.
	 */
	private Map configuration = new HashMap();

	/**
	 * Initializes the configuration from the config file.
	 */
	public void initialize() throws IOException,
			InvalidConfigurationException {
		// The map is never cleared, so a second call merges the file into the existing entries.
		// Keys that appear again are replaced and all others stay.
		doInitialization();
	}

    /**
     * @param configFileName
     *            the configFileName to set
     */
    public void setConfigFileName (String configFileName) {
        // Unlike the constructor, this stores a null name as is. The new name takes effect on the
        // next initialize.
        this.configFileName = configFileName;
    }

    /**
     * Called by initialize.
     */
    private void doInitialization() throws IOException,
            InvalidConfigurationException {

        try {

			// This is a validating Xerces parser with XML Schema validation turned on. A file that
			// breaks its schema fails inside build as a JDOMException, before createConfiguration
			// sees it.
			SAXBuilder parser = new SAXBuilder(
					"org.apache.xerces.parsers.SAXParser", true);
			parser.setFeature("http://apache.org/xml/features/validation/schema",
					true);
			Document doc = parser
                    .build(Utils.getFileUrl(this.configFileName));
            this.createConfiguration(doc);

        } catch (JDOMException e) {
            // Parse and validation errors become an InvalidConfigurationException that carries
            // only the message text. An IOException from reading the file passes through
            // unchanged.
            throw new InvalidConfigurationException("Couldn't open configuration file " + this.configFileName +
                    ". Error: " + e.getMessage());
        }
    }

    /**
     * Constructs the configuration object
     */
    private void createConfiguration(Document doc)
            throws InvalidConfigurationException {

        Element root = doc.getRootElement();

        if (root == null)
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Couldn't get root element)");

        // getChildren returns only element children, so text and comments between entries are
        // ignored.
        List children = root.getChildren();

        Iterator iter = children.iterator();

        // Entries are applied in document order. When two entries share a key the later one wins,
        // even if it is of another kind, so a list can replace a property.
        while (iter.hasNext()) {

            Element child = (Element) iter.next();

            try {
                // Element names are matched exactly and case-sensitively, and unknown names are
                // skipped without error. The "typed_" forms give one type for all members. The
                // plain "list" and "map" forms give a type for each member.
                if ("property".equals(child.getName())) {
					this.addConfigurationItem(child);
				} else if ("typed_list".equals(child.getName())) {
					this.addPropertyList(child, false);
				} else if ("typed_map".equals(child.getName())) {
					this.addPropertyMap(child, false);
				} else if ("list".equals(child.getName())) {
					this.addPropertyList(child, true);
				} else if ("map".equals(child.getName())) {
					this.addPropertyMap(child, true);
				}

            } catch (InvalidConfigurationTypeException icte) {
                // A type or conversion error in any entry aborts the whole load, but entries added
                // before it stay in the map.
                throw new InvalidConfigurationException(
                        "Invalid type in configuration file. "
                                + icte.getMessage(), icte);
            }
        }
    }

    /**
     * Adds a ConfigurationItem to the configuration
     * 
     * @param element
     *            element that contains the configuration value
     * @throws InvalidConfigurationException
     *             if the configuration is not valid
     */
    @SuppressWarnings("unchecked")
    private void addConfigurationItem(Element element)
            throws InvalidConfigurationException,
            InvalidConfigurationTypeException {
        if (element == null)
            throw new IllegalArgumentException("Element cannot be null.");

        Attribute key = element.getAttribute("key");
        Attribute value = element.getAttribute("value");
        Attribute type = element.getAttribute("type");

        if (key == null || value == null || type == null) 
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Attributes missing)");

        // Keys are stored untrimmed and only an all-whitespace key is rejected, so " a" and "a"
        // are distinct keys.
        if ("".equalsIgnoreCase(key.getValue().trim()))
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Key cannot be empty string)");
        
        // The value is converted here, so text that does not parse as its type fails the load
        // rather than a later getter.
        Object previous = this.configuration.put(key.getValue(),
                new ConfigurationItem(value.getValue(), type.getValue()));
        
        // A replacement is only reported on standard output, and the new value is kept.
        if (previous != null) {
        	//TODO: log properly
            System.out.println("Configuration key " + key.getValue() + " overridden with " + value.getValue() + ".");
        }
    }

    /**
     * Adds a PropertyList to the configuration
     * 
     * @param elem
     *            element that contains the configuration values
     * @param mixed
     *            should the list be a list of mixed types or not
     * @throws InvalidConfigurationException
     *             if the configuration is not valid
     */
    @SuppressWarnings("unchecked")
    private void addPropertyList(Element elem, boolean mixed)
            throws InvalidConfigurationException,
            InvalidConfigurationTypeException {

        if (elem == null)
            throw new IllegalArgumentException("Element cannot be null.");

        Attribute key = elem.getAttribute("key");

        if (key == null)
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. ('key' attribute missing)");

        if ("".equalsIgnoreCase(key.getValue().trim()))
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Key cannot be empty string)");

        ConfigurationItemList confList;

		if (mixed) {
			confList = new ConfigurationItemList();
		} else {
			Attribute type = elem.getAttribute("type");
			if (type == null)
				throw new InvalidConfigurationException(
						"Configuration file is not valid. ('type' attribute missing)");
			confList = new ConfigurationItemList(type.getValue());
		}

        // Every child element counts as a member, whatever its name.
        List values = elem.getChildren();

        // Empty lists are rejected, so the empty-list checks in the getters never trigger for
        // entries read from a file.
        if (values.size() == 0)
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Empty property list)");

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Element element = (Element) iter.next();

            Attribute value = element.getAttribute("value");

            if (value == null)
                throw new InvalidConfigurationException(
                        "Configuration file is not valid. (Attributes missing)");

			// In a mixed list every member needs its own type attribute. In a typed list a
			// member's type attribute is ignored.
			if (mixed) {

				Attribute itemType = element.getAttribute("type");

				if (itemType == null)
					throw new InvalidConfigurationException(
							"Configuration file is not valid. (Attributes missing)");

				confList.add(value.getValue(), itemType.getValue());
			} else {
				confList.add(value.getValue());
			}
        }

        Object previous = this.configuration.put(key.getValue(), confList);
        
        if (previous != null) {
        	//TODO: log properly
            System.out.println("Configuration key " + key.getValue() + " overridden...");
        }
    }

    /**
     * Adds a PropertyMap to the configuration
     * 
     * @param elem
     *            element that contains the configuration values
     * @param mixed
     *            should the map be a map of mixed types or not
     * @throws InvalidConfigurationException
     *             if the configuration is not valid
     */
    @SuppressWarnings("unchecked")
    private void addPropertyMap(Element elem, boolean mixed)
            throws InvalidConfigurationException,
            InvalidConfigurationTypeException {

        if (elem == null)
            throw new IllegalArgumentException("Element cannot be null.");

        Attribute key = elem.getAttribute("key");

        if (key == null)
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. ('key' attribute missing)");

        if ("".equalsIgnoreCase(key.getValue().trim()))
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Key cannot be empty string)");

        ConfigurationItemMap confMap;

		if (mixed) {
			confMap = new ConfigurationItemMap();
		} else {
			Attribute type = elem.getAttribute("type");
			if (type == null)
				throw new InvalidConfigurationException(
						"Configuration file is not valid. ('type' attribute missing)");
			confMap = new ConfigurationItemMap(type.getValue());
		}

        List values = elem.getChildren();

        // Empty maps are rejected in the same way as empty lists.
        if (values.size() == 0)
            throw new InvalidConfigurationException(
                    "Configuration file is not valid. (Empty property map)");

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Element element = (Element) iter.next();

            Attribute mapKey = element.getAttribute("key");
            Attribute mapValue = element.getAttribute("value");

            // Every member needs both attributes. A member key that repeats aborts the load (see
            // ConfigurationItemMap.add).
            if (mapValue == null || mapKey == null)
                throw new InvalidConfigurationException(
                        "Configuration file is not valid. (Attributes missing)");

			if (mixed) {

				Attribute mapType = element.getAttribute("type");

				if (mapType == null)
					throw new InvalidConfigurationException(
							"Configuration file is not valid. (Attributes missing)");

				confMap.add(mapKey.getValue(), mapValue.getValue(), mapType
						.getValue());
			} else {
				confMap.add(mapKey.getValue(), mapValue.getValue());
			}

        }

        // As with lists, replacing an existing key only prints a message.
        Object previous = this.configuration.put(key.getValue(), confMap);
        
        if (previous != null) {
            //TODO: log properly
            System.out.println("Configuration key " + key.getValue() + " overridden...");
        }
    }

    /**
     * Returns the configuration item with given key.
     * 
     * @param key
     *            the key of the configuration item
     * @return the configuration item or null
     */
    private ConfigurationItem getConfigurationItem(String key) {
        if (key == null)
            throw new IllegalArgumentException(
                    "Configuration key cannot be null.");

        // Returns null for a missing key. A key that holds a list or map throws
        // ClassCastException.
        return this.configuration.get(key) == null ? null
                : (ConfigurationItem) this.configuration.get(key);
    }

    /**
     * Returns the configuration item with given key as a String. If the
     * configuration item doesn't exist returns null.
     * 
     * @param key
     *            the key for the configuration item.
     * @return the configuration item or null.
     */
    public String getString(String key) {
        ConfigurationItem configItem = this.getConfigurationItem(key);

        // The cast must match the stored type. A key declared "integer" read through getString
        // throws ClassCastException rather than returning null, and the same applies to the other
        // single-value getters.
        return configItem == null ? null : (String) configItem.getValue();
    }

    /**
     * Returns the configuration item with given key as an Integer. If the
     * configuration item doesn't exist returns null.
     * 
     * @param key
     *            the key for the configuration item.
     * @return the configuration item or null.
     */
    public Integer getInteger(String key) {
        ConfigurationItem configItem = this.getConfigurationItem(key);

        return configItem == null ? null : (Integer) configItem.getValue();
    }

    /**
     * Returns the configuration item with given key as a Double. If the
     * configuration item doesn't exist returns null.
     * 
     * @param key
     *            the key for the configuration item.
     * @return the configuration item or null.
     */
    public Double getDouble(String key) {
        ConfigurationItem configItem = this.getConfigurationItem(key);

        return configItem == null ? null : (Double) configItem.getValue();
    }

    /**
     * Returns the configuration item with given key as a Long. If the
     * configuration item doesn't exist returns null.
     * 
     * @param key
     *            the key for the configuration item.
     * @return the configuration item or null.
     */
    public Long getLong(String key) {
        ConfigurationItem configItem = this.getConfigurationItem(key);

        return configItem == null ? null : (Long) configItem.getValue();
    }

    /**
     * Returns the values of the ConfigurationItemList with given key. If the
     * ConfigurationItemList doesn't exist or is empty, returns null.
     * 
     * @param key
     *            the key for the configuration list.
     * @return the values or null.
     */
    private List getConfigurationList(String key) {
        if (key == null)
            throw new IllegalArgumentException(
                    "Configuration key cannot be null.");

        // Throws ClassCastException if the key holds a property or a map.
        ConfigurationItemList configItemList = (ConfigurationItemList) this.configuration
                .get(key);

        // An empty list is reported as null, the same as a missing key.
        return configItemList == null ? null : configItemList.getValues()
                .size() == 0 ? null : configItemList.getValues();
    }

    /**
     * Returns the list with given key as a list of Strings. If a list doesn't
     * contain only Strings, returns null. If a list doesn't exist, returns
     * null.
     * 
     * @param key
     *            the key for the list.
     * @return the list or null.
     */
    public List getStringList(String key) {
        // Returns the stored list itself, not a copy, so changes made by the caller alter the
        // configuration. One element of another type yields null, not an exception. For example, a
        // mixed list holding "a" and the Integer 5 is null here and from getIntegerList, and can
        // only be read through getMixedList.
        List configList = this.getConfigurationList(key);

        if (configList == null || configList.size() == 0)
            return null;

        Iterator iter = configList.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof String))
                return null;

        }

        return configList;
    }

    /**
     * Returns the list with given key as a list of Integers. If a list doesn't
     * contain only Integers, returns null. If a list doesn't exist, returns
     * null.
     * 
     * @param key
     *            the key for the list.
     * @return the list or null.
     */
    public List getIntegerList(String key) {
        // Same rules as getStringList. A typed list declared "int" or "integer" qualifies.
        List configList = this.getConfigurationList(key);

        if (configList == null || configList.size() == 0)
            return null;

        Iterator iter = configList.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Integer))
                return null;

        }

        return configList;
    }

    /**
     * Returns the list with given key as a list of Doubles. If a list doesn't
     * contain only Doubles, returns null. If a list doesn't exist, returns
     * null.
     * 
     * @param key
     *            the key for the list.
     * @return the list or null.
     */
    public List getDoubleList(String key) {
        List configList = this.getConfigurationList(key);

        if (configList == null || configList.size() == 0)
            return null;

        Iterator iter = configList.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Double))
                return null;

        }

        return configList;
    }

    /**
     * Returns the list with given key as a list of Longs. If a list doesn't
     * contain only Longs, returns null. If a list doesn't exist, returns null.
     * 
     * @param key
     *            the key for the list.
     * @return the list or null.
     */
    public List getLongList(String key) {
        List configList = this.getConfigurationList(key);

        if (configList == null || configList.size() == 0)
            return null;

        Iterator iter = configList.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Long))
                return null;

        }

        return configList;
    }

    /**
     * Returns the list as is. If the list doesn't exist, returns null.
     * 
     * @param key
     *            the key for the list.
     * @return the list or null.
     */
    public List getMixedList(String key) {
        List configList = this.getConfigurationList(key);

        return configList == null ? null
                : configList.size() == 0 ? null : configList;
    }

    /**
     * Returns the values of the ConfigurationItemMap with given key. If the
     * ConfigurationItemMap doesn't exist or is empty, returns null.
     * 
     * @param key
     *            the key for the configuration map.
     * @return the values or null.
     */
    @SuppressWarnings("unchecked")
    private Map getConfigurationMap(String key) {
        if (key == null)
            throw new IllegalArgumentException(
                    "Configuration key cannot be null.");

        // Throws ClassCastException if the key holds a property or a list.
        ConfigurationItemMap configItemMap = (ConfigurationItemMap) this.configuration
                .get(key);

        // An empty map is reported as null, the same as a missing key.
        return configItemMap == null ? null : configItemMap.getValues().size() == 0 ? null
                : configItemMap.getValues();
    }

    /**
     * Returns the map with given key as a map of Strings. If a map doesn't
     * contain only Strings, returns null. If a map doesn't exist, returns null.
     * 
     * @param key
     *            the key for the map.
     * @return the map or null.
     */
    public Map getStringMap(String key) {
        // Only the values are checked, since keys read from a file are always Strings. The stored
        // map itself is returned, not a copy. A map from the plain "map" form passes only if every
        // member was given the matching type.
        Map configMap = this.getConfigurationMap(key);

        if (configMap == null || configMap.size() == 0)
            return null;

        Collection values = configMap.values();

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof String))
                return null;

        }

        return configMap;
    }

    /**
     * Returns the map with given key as a map of Integers. If a map doesn't
     * contain only Integers, returns null. If a map doesn't exist, returns
     * null.
     * 
     * @param key
     *            the key for the map.
     * @return the map or null.
     */
    public Map getIntegerMap(String key) {
        Map configMap = this.getConfigurationMap(key);

        if (configMap == null || configMap.size() == 0)
            return null;

        Collection values = configMap.values();

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Integer))
                return null;

        }

        return configMap;
    }

    /**
     * Returns the map with given key as a map of Doubles. If a map doesn't
     * contain only Doubles, returns null. If a map doesn't exist, returns null.
     * 
     * @param key
     *            the key for the map.
     * @return the map or null.
     */
    public Map getDoubleMap(String key) {
        Map configMap = this.getConfigurationMap(key);

        if (configMap == null || configMap.size() == 0)
            return null;

        Collection values = configMap.values();

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Double))
                return null;

        }

        return configMap;
    }

    /**
     * Returns the map with given key as a map of Longs. If a map doesn't
     * contain only Longs, returns null. If a map doesn't exist, returns null.
     * 
     * @param key
     *            the key for the map.
     * @return the map or null.
     */
    public Map getLongMap(String key) {
        Map configMap = this.getConfigurationMap(key);

        if (configMap == null || configMap.size() == 0)
            return null;

        Collection values = configMap.values();

        Iterator iter = values.iterator();

        while (iter.hasNext()) {

            Object element = iter.next();

            if (!(element instanceof Long))
                return null;

        }

        return configMap;
    }

    /**
     * Returns the map as is. If the map doesn't exist, returns null.
     * 
     * @param key
     *            the key for the map.
     * @return the map or null.
     */
    public Map getMixedMap(String key) {
        Map configMap = this.getConfigurationMap(key);

        return configMap == null ? null : configMap.size() == 0 ? null
                : configMap;
    }
}
