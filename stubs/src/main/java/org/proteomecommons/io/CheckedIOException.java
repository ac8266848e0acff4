/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** Reading a peak list failed. */
public class CheckedIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public CheckedIOException(String message) {
        super(message);
    }

    public CheckedIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
