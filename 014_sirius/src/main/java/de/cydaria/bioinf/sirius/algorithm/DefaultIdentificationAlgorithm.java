package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.BioChemicalConstants;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.IsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Concrete pipeline. RealMassDecomposer supplies candidate formulas, ChemicalFilter drops invalid
 * ones, and PeaksDistributionProbabilityScorer ranks the rest.
 */
public class DefaultIdentificationAlgorithm extends AbstractIdentificationAlgorithm
{

	private RealMassDecomposer			decomposer;
	private PeaksDistributionProbabilityScorer	scorer;

	public DefaultIdentificationAlgorithm(RealMassDecomposer decomposer, PeaksDistributionProbabilityScorer scorer)
	{

		this.decomposer = decomposer;
		this.scorer = scorer;
	}

	@Override
	public List<Decomposition> generateElementalCompositions(double mass, double error)
	{
		// Invalid decompositions are removed from the decomposer's list in place, so that list
		// must support Iterator.remove.
		List<Decomposition> decompositions = this.decomposer.getAllDecompositions(mass, error);

		// validate each decomposition to see if it is chemically valid
		for (Iterator<Decomposition> iter = decompositions.iterator(); iter.hasNext();)
		{
			Decomposition decomposition = iter.next();
			// ChemicalFilter.isValid shares static state, so concurrent calls here are not
			// thread-safe.
			if (!ChemicalFilter.isValid(decomposition))
			{
				iter.remove();
			}
		}

		return decompositions;
	}

	/**
	 * Build a composed element with its isotope distribution for each decomposition
	 */
	@Override
	public List<ComposedElement> calculateIsotopeDistributions(List<Decomposition> decompositions)
	{

		List<ComposedElement> composedElements = new ArrayList<ComposedElement>();

		List<String> atomsOrderInChemicalSequence = ComponentManager.getProjectSettings().getAtomsOrderInChemicalSequence();

		for (Iterator<Decomposition> iter = decompositions.iterator(); iter.hasNext();)
		{
			Decomposition decomposition = iter.next();

			List<Element> elements = new ArrayList<Element>();

			for (Iterator<String> names = decomposition.names(); names.hasNext();)
			{
				String name = names.next();

				Element element = ComponentManager.getBiologicalDataService().getElement(name, false, true);
				elements.add(ComponentManager.getDomainObjectFactory().createMultipleElement(element, Integer.valueOf(decomposition.getAmount(name))));
			}

			ComposedElement composedElement = ComponentManager.getDomainObjectFactory().createComposedElement(elements);
			composedElement.updateIsotopeDistribution();
			composedElement.updateSequence(atomsOrderInChemicalSequence);
			composedElements.add(composedElement);
		}

		return composedElements;
	}

	@Override
	public List scoreElements(List candidateComposedElements, MassSpectrometerModification modification)
	{
		List<ScoredCompoundCandidate> scoredCandidates = new ArrayList<ScoredCompoundCandidate>();

		IsotopeDistribution modificationIsotopes = modification.getIsotopeDistribution();
		// The array length from the scorer sets how many isotope peaks are built per candidate.
		// The sample must be set first.
		int sampleSize = this.scorer.getSampleDistribution().length;

		for (Iterator iter = candidateComposedElements.iterator(); iter.hasNext();)
		{
			// Candidates must be Element instances, such as the ComposedElements from
			// calculateIsotopeDistributions.
			Element element = (Element) iter.next();
			IsotopeDistribution isotopes = element.getIsotopeDistribution();

			// if there is more than 1 molecule for the original compound,
			// fold the isotope distribution
			if (modification.getNumberMolecules() > 1)
			{
				isotopes = isotopes.fold(modification.getNumberMolecules());
			}

			// fold also with the modification isotopes
			isotopes = isotopes.fold(modificationIsotopes);

			List<Double> candidateIsotopeMasses = isotopes.getMasses();
			// electron mass shift, sign depends on the ion mode
			double massShift = modification.isIonModePositive() ? BioChemicalConstants.ELECTRON_MASS_AMU : -BioChemicalConstants.ELECTRON_MASS_AMU;
			// apply charge
			massShift *= modification.getCharge();
			// add adduct
			massShift += modification.getRemovedIonsMass();

			// the mass depends on the charge. we need to normalize it to the the number of charges and remove the adducts
			for (int i = 0; i < candidateIsotopeMasses.size() && i < sampleSize; i++)
			{
				// Converts masses to m/z. Example: charge 2, positive mode gives shift = 2 *
				// electron mass + removed ions mass, and m/z = (M - shift) / 2. Only the first
				// sampleSize masses are converted.
				candidateIsotopeMasses.set(i, (candidateIsotopeMasses.get(i).doubleValue() - massShift) / modification.getCharge());
			}

			Peak[] candidateNormalizedDistribution = new Peak[Math.min(sampleSize, isotopes.size())];
			double sumAbundance = 0d;

			// sum of the abundances kept: renormalises a distribution longer than the sample
			// (trace), e.g. 0.6 and 0.3 become about 0.667 and 0.333; one not longer already sums to 1
			for (int i = 0; i < sampleSize && i < isotopes.size(); i++)
			{
				sumAbundance += isotopes.getAbundance(i);
			}

			for (int i = 0; i < candidateNormalizedDistribution.length; i++)
			{
				candidateNormalizedDistribution[i] = ComponentManager.getDomainObjectFactory().createPeak(candidateIsotopeMasses.get(i).doubleValue(),
						isotopes.getAbundance(i) / sumAbundance);
			}
			List<Double> scores = this.scorer.getScores(candidateNormalizedDistribution);

			scoredCandidates.add(ComponentManager.getDomainObjectFactory().createScoredCompoundCandidate(element, Arrays.asList(candidateNormalizedDistribution),
					scores));
		}

		// Rank candidates by their score
		Collections.sort(scoredCandidates, ScoredCompoundCandidate.ScoredCompoundCandidatesComparator);
		return scoredCandidates;
	}

	@Override
	public void setSampleDistribution(List peaks)
	{
		// The scorer takes an array, so the list is copied into one of equal length.
		Peak[] peaksArray = new Peak[peaks.size()];
		peaks.toArray(peaksArray);
		this.scorer.setSampleDistribution(peaksArray);
	}

}
