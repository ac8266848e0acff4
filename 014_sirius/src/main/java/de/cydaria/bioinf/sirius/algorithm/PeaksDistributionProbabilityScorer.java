package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.util.List;

/**
 * Scores how well an observed peak distribution matches a sample distribution, from mass and
 * abundance differences between peaks.
 */
public interface PeaksDistributionProbabilityScorer {

	/**
	 * Fixed length of the list returned by getScores.
	 */
	public final static int NUMBER_PEAKS_SCORED = 4;

	/**
	 * This is the distribution which was used for construction of the stuff
	 */
	public Peak[] getSampleDistribution();

	public void setSampleDistribution(Peak[] distribution);


	/**
	 * Returns a list of probability scores of falsely assigned peaks.
	 * This considers peaks that are not direct neighbours in the peak list
	 * The length of the returned list is NUMBER_PEAKS_SCORED (see above)
	 * 
	 * 
	 * @param distribution(sorted by normalized intensity)
	 */
	public List<Double> getScores(Peak[] distribution);

	/**
	 * Per-difference normal distributions for the mass spacing between peaks.
	 */
	public NormalDistribution[] getMassDifferences();
	
	public NormalDistribution[] getAbundanceDifferences();
	
	public void setMassDifferences(NormalDistribution[] dist);

	public void setAbundanceDifferences(NormalDistribution[] dist);

}
