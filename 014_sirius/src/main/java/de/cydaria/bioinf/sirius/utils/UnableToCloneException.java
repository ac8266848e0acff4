/*
 * Checked exception raised by CloningUtils when a value cannot be copied, optionally carrying the
 * reflective failure as its cause.
 */
package de.cydaria.bioinf.sirius.utils;

/**
 * An object could not be cloned.
 */
public class UnableToCloneException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToCloneException(String message) {
        super(message);
    }

    public UnableToCloneException(String message, Throwable cause) {
        super(message, cause);
    }
}
