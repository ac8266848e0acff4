package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Identification pipeline. It decomposes a mass into candidate formulas, computes their isotope
 * distributions, and scores them against the sample peaks given to setSampleDistribution. Scoring
 * reads that sample, so it must be set before scoreElements runs.
 */
public abstract class AbstractIdentificationAlgorithm {

	/**
	 * getClass() returns the runtime type, so each concrete subclass logs under its own name.
	 */
	protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

	/**
	 * Compute all possible elemental compositions candidates that have a given
	 * mass
	 * 
	 * @param mass
	 *            Mass of compound to be identified
	 * @param maxError
	 *            Maximal permitted difference between given mass and mass of
	 *            given composition
	 * @return List of decompositions that fit the mass
	 */
	public abstract List<Decomposition> generateElementalCompositions(double mass, double maxError);

	/**
	 * Compute isotope distribution for each element composition candidate
	 * 
	 * @param decompositions
	 *            Candidate elemental compositions
	 * @return Candidate isotope distributions corresponding to the decompositions
	 */
	public abstract List<ComposedElement> calculateIsotopeDistributions(List<Decomposition> decompositions);

	/**
	 * Score each given candidate element with its peaks distribution
	 * 
	 * @param candidateElements
	 *            Candidate elements to be scored
	 * @param info
	 *            Modification applied to the candidates
	 * @return Scored candidates
	 */
	public abstract List scoreElements(List candidateElements, MassSpectrometerModification info);

	/**
	 * @param peaks
	 *            Sample peaks the candidates are scored against
	 */
	public abstract void setSampleDistribution(List peaks);

}
