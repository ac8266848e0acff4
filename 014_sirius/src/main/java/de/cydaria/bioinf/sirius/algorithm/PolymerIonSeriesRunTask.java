/*
 * Runs polymer series detection for one run as a progress-dialog task and, when asked, searches
 * sum formulas for each series found. run detects endgroups in the project's peaks, combines them
 * into homologous series and stores them on the run. It then calls runSumFormula per series while
 * advancing progress and checking for cancellation. runSumFormula builds one decomposer for
 * monomer masses and one for endgroup masses, and stores the resulting decompositions on the
 * series and its endgroups.
 */
package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AbstractDomainObjectFactory;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.ui.CustomProgressDialog;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class PolymerIonSeriesRunTask implements CustomProgressDialog.NotifiableTask {
	private Log log;
	private PolymerRun run;
	/**
	 * Only the two-argument constructor can enable this. Otherwise the task stops after detection
	 * at 50% progress and returns the run.
	 */
	private boolean searchSumFormula = false;

	public PolymerIonSeriesRunTask(PolymerRun run) {
		this.run = run;
		this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	}

	public PolymerIonSeriesRunTask(PolymerRun run, boolean searchSumFormula) {
		this.searchSumFormula = searchSumFormula;
		this.run = run;
		this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	}

	public Object run(CustomProgressDialog.NotifiableProgressListener listener) throws Exception {
		listener.start();

		PolymerAlgorithmSettings algorithmSettings = run.getAlgorithmSettings();
		AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
		double massError = run.getProject().getMsSettings().getMassError();
		String massErrorUnits = run.getProject().getMsSettings().getMassErrorUnits();
		
		List<Endgroup> ionSeriesList = de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm.detectHomologuesSeries(run.getProject().getPeaks(), algorithmSettings);
		// Progress after detection is 10, leaving 90 points for the per-series formula search, or
		// 50 when that search is skipped.
		if (searchSumFormula) {
			listener.setValue(10);
		} else {
			listener.setValue(50);
		}
		List<HomologuesSeries> homSeries = de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm.combineEndgroups(ionSeriesList, run.getProject().getPeaks());
		run.setHomologuesSeriesList(homSeries);

		if (this.searchSumFormula) {
			float i = 0;
			for (HomologuesSeries series : homSeries) {

				// Checked before each series, so a cancel waits for the current runSumFormula to
				// finish, and the series already stored on the run stay set.
				if (listener.isCancelled()) {
					throw new TaskCancelledException();
				}
				++i;
				// Example: with 4 series, the second sets 10 + 90*2/4 = 55, and the last reaches
				// 100.
				listener.setValue((int) (10.0 + 90.0 * i / homSeries.size()));
				runSumFormula(series);
			}
		}

		return run;
	}

	/**
	 * Needs the run's settings to hold both alphabets and both boundary sets. The monomer
	 * decompositions are set on the series, then each endgroup gets a map from MS modification to
	 * its decompositions.
	 */
	public void runSumFormula(HomologuesSeries s) throws Exception {
		PolymerAlgorithmSettings algorithmSettings = run.getAlgorithmSettings();
		AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
		ComponentManager.getBiologicalDataService();

		// Monomer
		// Decompose real masses
		DecompositionAlphabet alphabet = (DecompositionAlphabet) algorithmSettings.getAlphabet().clone();
		alphabet.sort(DecompositionAlphabet.MASS_TYPE);
		double decompositionBlowup = algorithmSettings.getDecompositionBlowup();
		// A blowup of 0 would divide by zero, so the precision falls back to 1; a blowup of 100
		// gives 0.01.
		double decompositionPrecision = decompositionBlowup != 0 ? (1.0 / decompositionBlowup) : 1;
		RealMassDecomposer decomposer = factory.createRealMassDecomposer(alphabet, algorithmSettings.getBoundaries(), decompositionPrecision);
		DefaultPeaksDistributionProbabilityScorer pScorer = new DefaultPeaksDistributionProbabilityScorer();
		DefaultIdentificationAlgorithm alg = new DefaultIdentificationAlgorithm(decomposer, pScorer);

		// Endgroups
		// Decompose real masses
		alphabet = (DecompositionAlphabet) algorithmSettings.getEndgroupAlphabet().clone();
		// Endgroups use their own alphabet and boundaries, so a second decomposer and
		// identification algorithm are built with the same precision.
		alphabet.sort(DecompositionAlphabet.MASS_TYPE);
		System.out.println("endgroup boundaries:" + algorithmSettings.getEndgroupBoundaries());
		decomposer = factory.createRealMassDecomposer(alphabet, algorithmSettings.getEndgroupBoundaries(), decompositionPrecision);
		pScorer = new DefaultPeaksDistributionProbabilityScorer();
		DefaultIdentificationAlgorithm alg2 = new DefaultIdentificationAlgorithm(decomposer, pScorer);

		// do monomer

		double massError = run.getProject().getMsSettings().getMassError();
		String massErrorUnits = run.getProject().getMsSettings().getMassErrorUnits();

		log.info("All possible elemental compositions for mass " + String.format("%12.6f", s.getMonomerMass()) + " are being generated...");
		List<Decomposition> decs = de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm.findSumFormulaForHomologuesSeries(s, massError, massErrorUnits, alg);
		s.setMonomerDecompositions(decs);

		// do endgroups
		for (Endgroup e : s.getEndgroups()) {
			// Each endgroup is cast to DefaultEndgroup, so any other Endgroup type here throws
			// ClassCastException.
			log.info("All possible elemental compositions for mass " + String.format("%12.6f", ((DefaultEndgroup) e).calculateMass()) + " are being generated...");
			Map<MassSpectrometerModification, List<Decomposition>> decMap =
					de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm.findSumFormulaForEndgroup(
							run.getProject().getMsSettings().getModifications(),
							(DefaultEndgroup) e, massError, massErrorUnits, alg2);
			e.setDecompositions(decMap);

		}
	}
}
