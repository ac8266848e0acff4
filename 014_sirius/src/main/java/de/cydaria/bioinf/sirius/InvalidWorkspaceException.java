package de.cydaria.bioinf.sirius;

/**
 * No usable workspace directory could be set up.
 */
public class InvalidWorkspaceException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidWorkspaceException(String message) {
        super(message);
    }
}
