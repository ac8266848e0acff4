/*
 * Stand-in for the Swing wizard library's WizardPanelNavResult (org.netbeans.spi.wizard),
 * written from the callers in 014_sirius. The two constants say whether navigation goes on;
 * a subclass is a deferred result whose start(..) runs off the event thread while the wizard
 * shows its progress, and which ends by calling finished(..) or failed(..) on the handle.
 */
package org.netbeans.spi.wizard;

import java.util.Map;

public class WizardPanelNavResult {

    public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult(true);
    public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult(false);

    private final boolean constant;
    private final boolean proceed;
    private boolean useBusy;

    private WizardPanelNavResult(boolean proceed) {
        this.constant = true;
        this.proceed = proceed;
    }

    /** Constructor of a deferred result. */
    protected WizardPanelNavResult() {
        this.constant = false;
        this.proceed = false;
    }

    /** True for a subclass whose {@link #start} must run before navigation. */
    public boolean isDeferredComputation() {
        return !constant;
    }

    public boolean isProceed() {
        return proceed;
    }

    public void setUseBusy(boolean useBusy) {
        this.useBusy = useBusy;
    }

    public boolean isUseBusy() {
        return useBusy;
    }

    /** Runs the deferred work; must end with progress.finished(..) or progress.failed(..). */
    public void start(Map wizardData, ResultProgressHandle progress) {
        progress.finished(PROCEED);
    }

    @Override
    public String toString() {
        return constant ? (proceed ? "PROCEED" : "REMAIN_ON_PAGE") : super.toString();
    }
}
