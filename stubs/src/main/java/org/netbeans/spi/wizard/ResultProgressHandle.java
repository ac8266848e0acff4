/*
 * Stand-in for the Swing wizard library's ResultProgressHandle (org.netbeans.spi.wizard),
 * written from the callers in 014_sirius: the handle a deferred navigation result reports to.
 */
package org.netbeans.spi.wizard;

public interface ResultProgressHandle {

    /** Shows an indeterminate progress with the given text. */
    void setBusy(String description);

    /** Shows a determinate progress. */
    void setProgress(String description, int currentStep, int totalSteps);

    /**
     * Ends the computation; the result is {@link WizardPanelNavResult#PROCEED} or
     * {@link WizardPanelNavResult#REMAIN_ON_PAGE}.
     */
    void finished(Object result);

    /** Ends the computation with an error shown to the user; the wizard stays on the page. */
    void failed(String message, boolean canNavigateBack);
}
