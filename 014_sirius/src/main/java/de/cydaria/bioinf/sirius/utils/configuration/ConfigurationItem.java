package de.cydaria.bioinf.sirius.utils.configuration;

/**
 * Implements a single configuration item.
 */
public class ConfigurationItem {

	/**
	 * Defines a string type.
	 */
	public static int TYPE_STRING = 0;

	/**
	 * Defines an integer type.
	 */
	public static int TYPE_INTEGER = 1;

	/**
	 * Defines a double type.
	 */
	public static int TYPE_DOUBLE = 2;

	/**
	 * Defines a long type.
	 */
	public static int TYPE_LONG = 3;

	/**
	 * Holds a String, Integer, Double or Long, fixed at construction.
	 */
	private Object value;

	/**
	 * Creates an item holding the given value converted to the given type.
	 * 
	 * @param val
	 *            the value
	 * @param type
	 *            the type name
	 * @throws InvalidConfigurationTypeException
	 *             if the type is missing, unsupported or doesn't fit the value
	 */
	public ConfigurationItem(String val, String type)
			throws InvalidConfigurationTypeException {

		super();

		if (val == null)
			throw new IllegalArgumentException(
					"Configuration value can not be null.");

		// A null value is a caller error and throws IllegalArgumentException. A null type is
		// reported as a configuration type error instead.
		if (type == null)
			throw new InvalidConfigurationTypeException(
					"Configuration type cannot be null.");

		// Check the type and set the value for this item
		value = checkType(val, type);

	}

	/**
	 * Returns the value of this item
	 * 
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Returns the value of a single ConfigurationItem object. If the
	 * object could not be constructed with given value and type, throws an
	 * InvalidConfigurationTypeException.
	 * 
	 * @param val
	 *            the value
	 * @param type
	 *            the type
	 * @return the value as a object.
	 * @throws InvalidConfigurationTypeException
	 */
	public static Object checkType(String val, String type)
			throws InvalidConfigurationTypeException {

		try {

			// Type names are matched ignoring case, and "int" is an alias of "integer". Numbers
			// use standard Java parsing, so "3000000000" fails as integer (above 2147483647) but
			// succeeds as long, and "1.5" fails as long.
			if ("string".equalsIgnoreCase(type))
				return val;
			else if ("integer".equalsIgnoreCase(type)
					|| "int".equalsIgnoreCase(type))
				return new Integer(val);
			else if ("double".equalsIgnoreCase(type))
				return new Double(val);
			else if ("long".equalsIgnoreCase(type))
				return new Long(val);
			else
				throw new InvalidConfigurationTypeException(
						"Configuration type is not supported.");

		} catch (NumberFormatException nfe) {
			// Parse failures are converted here, so callers handle a single checked exception for
			// both unknown types and bad values.
			throw new InvalidConfigurationTypeException(
					"Configuration value is not of correct type. "
							+ "(Configuration value was: \"" + val
							+ "\" and type was " + type + ")");
		}
	}

}
