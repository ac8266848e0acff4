package de.cydaria.bioinf.sirius.utils.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements a single configuration map.
 */
public class ConfigurationItemMap {

	/**
	 * Defines a mixed type for elements of a configuration map.
	 */
	public static int TYPE_MIXED_MAP = -1;

	/**
	 * Defines a string type for elements of a configuration map.
	 */
	public static int TYPE_STRING_MAP = 0;

	/**
	 * Defines an integer type for elements of a configuration map.
	 */
	public static int TYPE_INTEGER_MAP = 1;

	/**
	 * Defines a double type for elements of a configuration map.
	 */
	public static int TYPE_DOUBLE_MAP = 2;

	/**
	 * Defines a long type for elements of a configuration map.
	 */
	public static int TYPE_LONG_MAP = 3;

	/**
	 * Stays TYPE_MIXED_MAP unless a typed constructor succeeds.
	 */
	private int type = TYPE_MIXED_MAP;

	/**
	 * getValues returns this map itself. Being a HashMap, it does not keep insertion order.
	 */
	private Map values = new HashMap();

	/**
	 * Creates a map of mixed type.
	 */
	public ConfigurationItemMap() {
		super();
	}

	/**
	 * Creates a map whose values all have the named type.
	 * 
	 * @param typ
	 *            the type name
	 * @throws InvalidConfigurationTypeException
	 *             if the type is not supported
	 */
	public ConfigurationItemMap(String typ)
			throws InvalidConfigurationTypeException {

		this();

		// Uses the same type names as ConfigurationItem.checkType, matched ignoring case. A null
		// name is rejected as unsupported.
		if ("string".equalsIgnoreCase(typ))
			type = TYPE_STRING_MAP;
		else if ("integer".equalsIgnoreCase(typ)
				|| "int".equalsIgnoreCase(typ))
			type = TYPE_INTEGER_MAP;
		else if ("double".equalsIgnoreCase(typ))
			type = TYPE_DOUBLE_MAP;
		else if ("long".equalsIgnoreCase(typ))
			type = TYPE_LONG_MAP;
		else
			throw new InvalidConfigurationTypeException(
					"Configuration type is not supported.");

	}

	/**
	 * Creates a map whose values all have the given type.
	 * 
	 * @param typ
	 *            one of the non-mixed type constants
	 * @throws InvalidConfigurationTypeException
	 *             if the type is not supported
	 */
	public ConfigurationItemMap(int typ)
			throws InvalidConfigurationTypeException {

		this();

		// TYPE_MIXED_MAP is rejected here. Only the no-argument constructor creates a mixed map.
		if (typ == TYPE_STRING_MAP || typ == TYPE_INTEGER_MAP
				|| typ == TYPE_DOUBLE_MAP || typ == TYPE_LONG_MAP)
			type = typ;
		else
			throw new InvalidConfigurationTypeException(
					"Configuration type is not supported.");
	}

	/**
	 * Adds a new element to the map, converted to the map's type. Use only if
	 * ConfigItemMap is of specific type.
	 * 
	 * @param key
	 *            the key
	 * @param val
	 *            the value
	 * @throws InvalidConfigurationTypeException
	 *             if the value doesn't fit the map's type
	 * @throws InvalidConfigurationException
	 *             if the key is missing or the same key is used twice
	 */
	public void add(String key, String val)
			throws InvalidConfigurationTypeException,
			InvalidConfigurationException {

		if (key == null)
			throw new InvalidConfigurationException(
					"Configuration file is not valid. "
							+ "(Key of the map cannot be null)");

		// The key is checked in trimmed form but stored untrimmed, so "a" and " a" are different
		// keys.
		if ("".equalsIgnoreCase(key.trim()))
			throw new InvalidConfigurationException(
					"Configuration file is not valid. "
							+ "(Key of the map cannot be empty string)");

		try {

			Object previous;
			// A mixed map stores the text as a value of type "string", like the
			// three-argument add, which stores the converted value itself.
			if (type == TYPE_MIXED_MAP)
				previous = values.put(key, ConfigurationItem.checkType(val,
						"string"));
			else if (type == TYPE_INTEGER_MAP)
				previous = values.put(key, new Integer(val));
			else if (type == TYPE_DOUBLE_MAP)
				previous = values.put(key, new Double(val));
			else if (type == TYPE_LONG_MAP)
				previous = values.put(key, new Long(val));
			else
				previous = values.put(key, val);

			// The duplicate test relies on the value put returns, so by the time it throws, the
			// new value is already in the map.
			if (previous != null)
				throw new InvalidConfigurationException(
						"Configuration file is not valid. "
								+ "(Same key used twice in the property map)");

		} catch (NumberFormatException nfe) {
			throw new InvalidConfigurationTypeException(
					"Configuration value is not of correct type. "
							+ "(Configuration value was: \"" + val + "\")");
		}
	}

	/**
	 * Adds a new element of the given type to the map. Use only if
	 * ConfigItemMap is of mixed type.
	 * 
	 * @param key
	 *            the key
	 * @param val
	 *            the value
	 * @param typ
	 *            the type name of the value
	 * @throws InvalidConfigurationTypeException
	 *             if the type is unsupported or doesn't fit the value
	 * @throws InvalidConfigurationException
	 *             if the key is missing or the same key is used twice
	 */
	public void add(String key, String val, String typ)
			throws InvalidConfigurationException,
			InvalidConfigurationTypeException {

		if (key == null)
			throw new InvalidConfigurationException(
					"Configuration file is not valid. "
							+ "(Key of the map cannot be null)");

		if ("".equalsIgnoreCase(key.trim()))
			throw new InvalidConfigurationException(
					"Configuration file is not valid. "
							+ "(Key of the map cannot be empty string)");

		// Conversion runs before the put, so a bad value or type leaves the map unchanged.
		Object previous = values.put(key, ConfigurationItem.checkType(val,
				typ));

		if (previous != null)
			throw new InvalidConfigurationException(
					"Configuration file is not valid. "
							+ "(Same key used twice in the property map)");
	}

	/**
	 * Returns the values of this item
	 * 
	 * @return the value
	 */
	public Map getValues() {
		return values;
	}

}
