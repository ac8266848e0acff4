/*
 * Thrown when a type name is unsupported or a value fails to parse.
 */
package de.cydaria.bioinf.sirius.utils.configuration;

public class InvalidConfigurationTypeException extends Exception {

	public InvalidConfigurationTypeException(String message) {
		super(message);
	}
}
