package de.cydaria.bioinf.sirius.algorithm;

/**
 * A mass decomposer could not be built, e.g. for an empty alphabet or a precision that is not
 * positive.
 */
public class MassDecomposerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MassDecomposerException(String message) {
        super(message);
    }

    public MassDecomposerException(String message, Throwable cause) {
        super(message, cause);
    }
}
