/*
 * Checked exception thrown when a remote standardization job finishes without success, carrying
 * the service's status message.
 */
package de.cydaria.bioinf.structureDatabaseUtils.utils;

public class StandardizationFailedException extends Exception {

    public StandardizationFailedException(String message) {
        super(message);
    }

    public StandardizationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
