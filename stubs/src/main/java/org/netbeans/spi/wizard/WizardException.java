/*
 * Stand-in for the Swing wizard library's WizardException (org.netbeans.spi.wizard), written
 * from the callers in 014_sirius: thrown by a result producer when finishing fails.
 */
package org.netbeans.spi.wizard;

public class WizardException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String step;

    public WizardException(String message) {
        this(message, null);
    }

    public WizardException(String message, String step) {
        super(message);
        this.step = step;
    }

    /** The step to go back to, or null. */
    public String getStepToReturnTo() {
        return step;
    }
}
