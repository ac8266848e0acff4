package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AbstractDomainObjectFactory;
import de.cydaria.bioinf.sirius.BioChemicalConstants;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.ui.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Sum formula identification of the compounds of a Run by their isotope pattern: for each
 * compound and each of its modifications, the neutral mass is decomposed over the run's alphabet,
 * and the candidates' isotope patterns are scored against the compound's peaks. The ranked
 * candidates and those peaks are stored on the modified compound.
 */
public class IdentificationRunTask implements CustomProgressDialog.NotifiableTask {

	private Log log = AbstractComponentManager.getLogManager().getLog(getClass());
	private Run run;

	public IdentificationRunTask(Run run) {
		this.run = run;
	}

	/**
	 * Returns the run. The progress goes from 0 to 100 over the compounds.
	 */
	@SuppressWarnings("unchecked")
	public Object run(CustomProgressDialog.NotifiableProgressListener listener) throws Exception {
		listener.start();

		AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
		AlgorithmSettings algorithmSettings = run.getAlgorithmSettings();
		// sorted copy, as the decomposer needs the alphabet by mass
		DecompositionAlphabet alphabet = (DecompositionAlphabet) algorithmSettings.getAlphabet().clone();
		alphabet.sort(DecompositionAlphabet.MASS_TYPE);
		double decompositionBlowup = algorithmSettings.getDecompositionBlowup();
		double decompositionPrecision = decompositionBlowup != 0 ? 1 / decompositionBlowup : 1;
		RealMassDecomposer decomposer = factory.createRealMassDecomposer(alphabet, algorithmSettings.getBoundaries(), decompositionPrecision);
		MassSpectrometerSettings msSettings = run.getProject().getMsSettings();

		List<Compound> compounds = run.getCompounds();
		for (int c = 0; c < compounds.size(); c++) {
			if (listener.isCancelled())
				throw new TaskCancelledException();
			Compound compound = compounds.get(c);

			// the measured pattern, abundances normalised to sum 1 as the candidates' are
			double abundanceSum = 0;
			for (Peak peak : compound.getPeaks())
				abundanceSum += peak.getAbundance();
			List<Peak> sample = new ArrayList<Peak>();
			for (Peak peak : compound.getPeaks())
				sample.add(factory.createPeak(peak.getMass(), peak.getAbundance() / abundanceSum));

			for (ModifiedCompound modifiedCompound : compound.getModifiedCompounds()) {
				MassSpectrometerModification modification = modifiedCompound.getModification();
				// neutral mass of one molecule, the inverse of the m/z that scoreElements computes
				double electrons = (modification.isIonModePositive() ? BioChemicalConstants.ELECTRON_MASS_AMU : -BioChemicalConstants.ELECTRON_MASS_AMU) * modification.getCharge();
				double mass = (compound.getMass() * modification.getCharge() + electrons - modification.getMass()) / modification.getNumberMolecules();
				double absError = msSettings.getMassError();
				if ("ppm".equals(msSettings.getMassErrorUnits()))
					absError *= 1.0e-6 * mass;

				log.info("All possible elemental compositions for mass " + String.format("%12.6f", mass) + " (" + modification + ") are being generated...");
				// the scorer takes the precisions of the run
				DefaultPeaksDistributionProbabilityScorer scorer = new DefaultPeaksDistributionProbabilityScorer();
				scorer.setAlgorithmSettings(algorithmSettings);
				AbstractIdentificationAlgorithm algorithm = factory.createIdentificationAlgorithm(decomposer, scorer);
				List<Decomposition> decompositions = algorithm.generateElementalCompositions(mass, absError);
				algorithm.setSampleDistribution(sample);
				modifiedCompound.setModifiedPeaks(sample);
				modifiedCompound.setCandidates(algorithm.scoreElements(algorithm.calculateIsotopeDistributions(decompositions), modification));
			}
			listener.setValue((c + 1) * 100 / compounds.size());
		}
		return run;
	}
}
