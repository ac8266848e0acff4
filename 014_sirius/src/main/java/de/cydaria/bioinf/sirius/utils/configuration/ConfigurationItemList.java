package de.cydaria.bioinf.sirius.utils.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a single configuration list.
 */
public class ConfigurationItemList {

	/**
	 * Defines a mixed type for elements of a configuration list.
	 */
	public static int TYPE_MIXED_LIST = -1;

	/**
	 * Defines a string type for elements of a configuration list.
	 */
	public static int TYPE_STRING_LIST = 0;

	/**
	 * Defines an integer type for elements of a configuration list.
	 */
	public static int TYPE_INTEGER_LIST = 1;

	/**
	 * Defines a double type for elements of a configuration list.
	 */
	public static int TYPE_DOUBLE_LIST = 2;

	/**
	 * Defines a long type for elements of a configuration list.
	 */
	public static int TYPE_LONG_LIST = 3;

	/**
	 * Stays TYPE_MIXED_LIST unless a typed constructor succeeds. It decides how add converts
	 * values.
	 */
	private int type = TYPE_MIXED_LIST;

	/**
	 * getValues returns this list itself, so callers share it.
	 */
	private List values = new ArrayList();

	/**
	 * Creates a list of mixed type.
	 */
	public ConfigurationItemList() {
		super();
	}

	/**
	 * Creates a list whose elements all have the named type.
	 * 
	 * @param typ
	 *            the type name
	 * @throws InvalidConfigurationTypeException
	 *             if the type is not supported
	 */
	public ConfigurationItemList(String typ)
			throws InvalidConfigurationTypeException {
		this();

		// Uses the same type names as ConfigurationItem.checkType, matched ignoring case. A null
		// name is rejected as unsupported.
		if ("string".equalsIgnoreCase(typ))
			type = TYPE_STRING_LIST;
		else if ("integer".equalsIgnoreCase(typ)
				|| "int".equalsIgnoreCase(typ))
			type = TYPE_INTEGER_LIST;
		else if ("double".equalsIgnoreCase(typ))
			type = TYPE_DOUBLE_LIST;
		else if ("long".equalsIgnoreCase(typ))
			type = TYPE_LONG_LIST;
		else
			throw new InvalidConfigurationTypeException(
					"Configuration type is not supported.");
	}

	/**
	 * Creates a list whose elements all have the given type.
	 * 
	 * @param typ
	 *            one of the non-mixed type constants
	 * @throws InvalidConfigurationTypeException
	 *             if the type is not supported
	 */
	public ConfigurationItemList(int typ)
			throws InvalidConfigurationTypeException {
		this();

		// TYPE_MIXED_LIST is rejected here. Only the no-argument constructor creates a mixed list.
		if (typ == TYPE_STRING_LIST || typ == TYPE_INTEGER_LIST
				|| typ == TYPE_DOUBLE_LIST || typ == TYPE_LONG_LIST)
			type = typ;
		else
			throw new InvalidConfigurationTypeException(
					"Configuration type is not supported.");

	}

	/**
	 * Adds a new element to the list, converted to the list's type. Use only
	 * if ConfigItemList is of specific type.
	 * 
	 * @param val
	 *            the value
	 * @throws InvalidConfigurationTypeException
	 *             if the value doesn't fit the list's type
	 */
	public void add(String val) throws InvalidConfigurationTypeException {

		try {

			// String lists and mixed lists both store the text unchanged. Numeric lists parse it,
			// so "7" becomes the Integer 7, while "7.0" fails in an integer list.
			if (type == TYPE_MIXED_LIST)
				values.add(val);
			else if (type == TYPE_INTEGER_LIST)
				values.add(new Integer(val));
			else if (type == TYPE_DOUBLE_LIST)
				values.add(new Double(val));
			else if (type == TYPE_LONG_LIST)
				values.add(new Long(val));
			else
				values.add(val);

		} catch (NumberFormatException nfe) {
			throw new InvalidConfigurationTypeException(
					"Configuration value is not of correct type. "
							+ "(Configuration value was: \"" + val + "\")");
		}
	}

	/**
	 * Adds a new element of the given type to the list. Use only if
	 * ConfigItemList is of mixed type.
	 * 
	 * @param val
	 *            the value
	 * @param typ
	 *            the type name of the value
	 * @throws InvalidConfigurationTypeException
	 *             if the type is unsupported or doesn't fit the value
	 */
	public void add(String val, String typ)
			throws InvalidConfigurationTypeException {

		// On a typed list this call adds nothing and throws nothing.
		if (type == TYPE_MIXED_LIST)
			values.add(ConfigurationItem.checkType(val, typ));

	}

	/**
	 * Returns the values of this item
	 * 
	 * @return the value
	 */
	public List getValues() {
		return values;
	}
}
