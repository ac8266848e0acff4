package de.cydaria.bioinf.commons.hmvc.event;

/**
 * Thrown by a controller that refuses to handle an application event.
 */
public class VetoedException extends Exception {

    private static final long serialVersionUID = 1L;

    public VetoedException() {
        super();
    }

    public VetoedException(String message) {
        super(message);
    }
}
