package de.cydaria.bioinf.chemdb;

import java.io.IOException;

/**
 * A structure database could not be reached or could not answer.
 */
public class DatabaseException extends IOException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
