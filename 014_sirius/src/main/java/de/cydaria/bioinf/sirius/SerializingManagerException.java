package de.cydaria.bioinf.sirius;

/**
 * Thrown when the SerializingManager can't be initialized.
 */
public class SerializingManagerException extends Exception {
    /**
     * No args constructor
     */
    public SerializingManagerException() {
    }

    /**
     * Constructs a new exception with a message
     *
     * @param message message
     */
    public SerializingManagerException(String message) {
        super(message);
    }

    /**
     * Constructs a new exception with a cause
     *
     * @param cause cause
     */
    public SerializingManagerException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new exception with a cause and a messages
     *
     * @param message message
     * @param cause   cause
     */
    public SerializingManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
