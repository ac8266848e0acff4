/*
 * Signals a rejected configuration file; the two-argument form wraps an
 * InvalidConfigurationTypeException as its cause.
 */
package de.cydaria.bioinf.sirius.utils.configuration;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}
	
	public InvalidConfigurationException(String message, Exception cause) {
		super(message, cause);
	}



}
