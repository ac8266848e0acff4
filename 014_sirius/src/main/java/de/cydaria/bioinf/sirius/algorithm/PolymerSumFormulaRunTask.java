/*
 * Builds two mass decomposers from the run's algorithm settings: one over the monomer alphabet and
 * boundaries, one over the endgroup alphabet and boundaries, both with the same precision taken
 * from the blowup factor. It then finds candidate elemental compositions and stores them on the
 * domain objects. The constructor used decides the scope: one homologues series, one endgroup, or
 * every series of the run. For each series it decomposes the monomer mass and then each endgroup's
 * mass for every MS modification. The return value is always the run.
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
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.ui.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class PolymerSumFormulaRunTask implements CustomProgressDialog.NotifiableTask {

	private Log log;
	/**
	 * Supplies the algorithm settings, project MS settings and modifications in every scope, so it
	 * must be non-null.
	 */
	private PolymerRun run;
	/**
	 * At most one of this and endgroup is set, by the chosen constructor; when both are null the
	 * task covers every series of the run.
	 */
	private HomologuesSeries homologuesSeries;
	private Endgroup endgroup;
	
	public PolymerSumFormulaRunTask(PolymerRun run) {
		this.run = run;

		log = AbstractComponentManager.getLogManager().getLog(getClass());
	}
	/**
	 * Limits the task to one series, whose endgroups are still decomposed as well.
	 */
	public PolymerSumFormulaRunTask(PolymerRun run, HomologuesSeries hS) {
		this.run = run;
		this.homologuesSeries = hS;

		log = AbstractComponentManager.getLogManager().getLog(getClass());
	}
	/**
	 * Limits the task to one endgroup; no monomer decomposition is done.
	 */
	public PolymerSumFormulaRunTask(PolymerRun run, Endgroup endgroup) {
		this.run = run;
		this.endgroup = endgroup;

		log = AbstractComponentManager.getLogManager().getLog(getClass());
	}

	/**
	 * Calls listener.start() before any work and throws TaskCancelledException when cancelled
	 * between series. Results are written into the series and endgroups as they are produced, so a
	 * cancelled run keeps what the earlier series got.
	 */
	public Object run(CustomProgressDialog.NotifiableProgressListener listener) throws Exception {
		listener.start();

		PolymerAlgorithmSettings algorithmSettings = run.getAlgorithmSettings();
		AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
		DefaultIdentificationAlgorithm alg;
		RealMassDecomposer decomposer;
		DecompositionAlphabet alphabet;
		DefaultPeaksDistributionProbabilityScorer pScorer;

		ComponentManager.getBiologicalDataService();
		
		// The mass sort is applied to the object returned by clone(), not to the alphabet object
		// held in the settings.
		alphabet = (DecompositionAlphabet)algorithmSettings.getAlphabet().clone();
		alphabet.sort(DecompositionAlphabet.MASS_TYPE);
		double decompositionBlowup = algorithmSettings.getDecompositionBlowup();
		// The precision is the reciprocal of the blowup, e.g. blowup 1000 gives 0.001. A blowup of
		// 0 keeps precision 1 rather than dividing by zero.
		double decompositionPrecision = 1;
		if (decompositionBlowup != 0)
			decompositionPrecision = 1 / decompositionBlowup;
			
		decomposer = factory.createRealMassDecomposer(alphabet, algorithmSettings.getBoundaries(), decompositionPrecision);
		pScorer = new DefaultPeaksDistributionProbabilityScorer();
		alg = new DefaultIdentificationAlgorithm(decomposer, pScorer);

		//For Endgroups
		
		alphabet = (DecompositionAlphabet)algorithmSettings.getEndgroupAlphabet().clone();
		alphabet.sort(DecompositionAlphabet.MASS_TYPE);
			
		// Endgroup masses use their own alphabet and boundaries but the same precision as the
		// monomer decomposer.
		decomposer = factory.createRealMassDecomposer(alphabet, algorithmSettings.getEndgroupBoundaries(), decompositionPrecision);
		pScorer = new DefaultPeaksDistributionProbabilityScorer();
		DefaultIdentificationAlgorithm alg2 = new DefaultIdentificationAlgorithm(decomposer, pScorer);

		// The mass error and its units come from the project MS settings and are passed unchanged
		// to every search below.
		double massError = run.getProject().getMsSettings().getMassError();
		String massErrorUnits = run.getProject().getMsSettings().getMassErrorUnits();

		Object result = null;
		List<HomologuesSeries> homSeries = null;
		
		// The checks run in order: a set series wins, then a set endgroup, then the whole run.
		// Only the series branches fill homSeries, so the endgroup branch skips the loop below.
		if (homologuesSeries != null) {
			homSeries = new ArrayList<HomologuesSeries>(1);
			homSeries.add(homologuesSeries);
			result = homologuesSeries;
			
		} else if (endgroup != null) {
			log.info("All possible elemental compositions for mass " + String.format("%12.6f", ((DefaultEndgroup)endgroup).calculateMass()) + " are being generated...");
			// The result map holds one decomposition list per MS modification of the project.
			Map<MassSpectrometerModification, List<Decomposition>> decMap = PolymerAlgorithm.findSumFormulaForEndgroup(run.getProject().getMsSettings().getModifications(), (DefaultEndgroup)endgroup, massError, massErrorUnits, alg2);
			endgroup.setDecompositions(decMap);
			
		} else if (this.run != null) {
			homSeries = run.getHomologuesSeriesList();
			result = run;
		}
		
		if (homSeries != null) {
			for (HomologuesSeries s : homSeries) {
				// Cancellation is checked once per series, before its work, so the endgroup loop
				// of a series that has started always runs to its end.
				if (listener.isCancelled())
					throw new TaskCancelledException();

				log.info("All possible elemental compositions for mass " + String.format("%12.6f", s.getMonomerMass()) + " are being generated...");
				List<Decomposition> decs = PolymerAlgorithm.findSumFormulaForHomologuesSeries(s, massError, massErrorUnits, alg);
				s.setMonomerDecompositions(decs);
				
				// Endgroups are decomposed with alg2, the endgroup decomposer, never with the
				// monomer one.
				for (Endgroup e : s.getEndgroups()) {
					log.info("All possible elemental compositions for mass " + String.format("%12.6f", ((DefaultEndgroup)e).calculateMass()) + " are being generated...");
					Map<MassSpectrometerModification, List<Decomposition>> decMap = PolymerAlgorithm.findSumFormulaForEndgroup(run.getProject().getMsSettings().getModifications(), (DefaultEndgroup)e, massError, massErrorUnits, alg2);
					e.setDecompositions(decMap);
				}
			}
		}

		return this.run;
	}

	/**
	 * Averages the endgroup mass over the endgroup's peaks, using its peak distance as the monomer
	 * mass. For each peak it subtracts the largest whole number of monomers that fits into the
	 * peak mass minus ionMass. Example: peak 500.3, ionMass 1.0, distance 44.0 gives
	 * floor(499.3/44) = 11, so 500.3 - 484 = 16.3. An empty peak list gives 0/0, which is NaN.
	 */
	static double calculateEndgroupMass(Endgroup endgroup, double ionMass) {
		double monomerMass = endgroup.getPeakDistance();
		double sum = 0;
		Peak p;
		int seriesPosition;
		double endgroupMass;
		
		for (Iterator<Peak> iIter = endgroup.getPeaks().iterator(); iIter.hasNext(); ) {
			p = iIter.next();
			seriesPosition = (int)Math.floor((p.getMass()-ionMass) / monomerMass);
			endgroupMass = p.getMass() - seriesPosition * monomerMass; 
			// Each step is printed to standard output, not to the log.
			System.out.println("  " + endgroupMass + " = " + p.getMass() + " - " + seriesPosition + "*" + monomerMass);
			sum += endgroupMass;
		}
		return sum/endgroup.getPeaks().size();
	}
}
