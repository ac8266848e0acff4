/*
 * Plain holder for what a new-run wizard produces: a Run or a PolymerRun, the peaks involved, and
 * whether analysis should start at once. The fields are independent, and nothing ties the two run
 * kinds together.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Run;

import java.util.Set;

public class NewWizardResult {

	private boolean runAnalysisImmediately;
    private Run run;
	private PolymerRun polymerRun;
    /**
     * A Set, so peaks that are equal by Peak's equals are kept only once.
     */
    private Set<Peak> peaks;

	/**
	 * By default, analysis is marked to run immediately.
	 */
	public NewWizardResult() {
		this(true);
	}

	public NewWizardResult(boolean isAnalysisRunImmediate) {
        this.runAnalysisImmediately = isAnalysisRunImmediate;
	}

    public boolean isRunAnalysisImmediately() {
        return runAnalysisImmediately;
    }

    public void setRunAnalysisImmediately(boolean runAnalysisImmediately) {
        this.runAnalysisImmediately = runAnalysisImmediately;
    }

    public Run getRun() {
        return run;
    }

	public void setPolymerRun(PolymerRun run) {
		this.polymerRun = run;
	}

	public PolymerRun getPolymerRun() {
		return polymerRun;
	}

    public void setRun(Run run) {
        this.run = run;
    }

    public Set<Peak> getPeaks() {
        return peaks;
    }

    public void setPeaks(Set<Peak> peaks) {
        this.peaks = peaks;
    }
}
