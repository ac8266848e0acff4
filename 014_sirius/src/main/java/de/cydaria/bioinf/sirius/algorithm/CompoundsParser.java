package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * This class group the peaks to attempt identification so that the grouped
 * peaks should contain monoisotopic peaks of each compound. If modification
 * information is present (e.g. charges, adducts...), the peaks are grouped
 * accordingly
 */
public class CompoundsParser
{
	private Log				log										= AbstractComponentManager.getLogManager().getLog(getClass());

	/**
	 * Isotope peak spacing assumed for a singly charged compound. MASS_STEP_ERROR is the tolerance
	 * on every spacing test.
	 */
	private static final double	MASS_STEP							= 1d;		// MASS_STEP will be
																					// considered for when there are
																					// not modifications
	private static final double	MASS_STEP_ERROR						= 0.02d;	// This value is supposed to
																					// cover the inaccuracy measurement
	public static final double	MAX_COMPOUNDS_DIFFERENCE			= 0.5d;
	/**
	 * Highest charge tried when a single-peak compound is followed by a fractional spacing (1/6 up
	 * to 1/2).
	 */
	private static final int	MAX_CHARGE							= 6;

	// for report to the user
	private CompoundsParserReport	report	= null;

	/**
	 * Return groups of peaks where each group represents a compound
	 */
	public List<Compound> getCompounds(List<Peak> peaks, List knownModifications, List possibleModifications)
	{

		// Peaks are clustered first. The report is built over this list, so its index-based
		// methods refer to these compounds.
		List<Compound> compounds = this.getUnassignedCompounds(peaks);
		this.report = new CompoundsParserReport(compounds);
		List<Integer> neutralMasses = null;

		// Known modifications are used only if there are at least as many as compounds. Otherwise
		// only the possible modifications are tried.
		if (knownModifications != null && knownModifications.size() >= compounds.size())
		{

			// the user provided an amount of modifications >= to the compound count
			this.report.setModificationsKnown(true);
			neutralMasses = this.assignModifications(compounds, knownModifications);

			this.report.setKnownModificationsAssigned(neutralMasses != null && !neutralMasses.isEmpty());

		}
		else
		{
			this.report.setModificationsKnown(false);
		}

		// If the known pass gave no neutral mass, the statuses recorded so far are reset to
		// unassigned before the possible modifications are tried.
		if (neutralMasses == null || neutralMasses.isEmpty())
		{
			// The user didn't provide modifications or could not be added
			this.report.setCompoundStatusAssigned(false);
			neutralMasses = this.assignModifications(compounds, possibleModifications);
		}

		return compounds;
	}

	/**
	 * Add modifications to a list of compounds. This method will return the neutral mass list
	 */
	private List<Integer> assignModifications(List allCompounds, List possibleModifications)
	{

		// Null means no assignment was made, for both a null list and too few modifications.
		if (possibleModifications == null) { return null; }

		// One compound and one modification are paired directly, with no charge check.
		if (allCompounds.size() == 1 && possibleModifications.size() == 1)
		{
			// 1:1 mapping likely? Then just add the possible modification to the
			// compound
			CompoundsParser.addModificationToCompound((Compound) allCompounds.get(0),
					(MassSpectrometerModification) possibleModifications.get(0));
			// Index 0 refers to the same list the report was built over in getCompounds.
			this.report.setCompoundStatusAssigned(0, true);
			MassSpectrometerModification modification = (MassSpectrometerModification) possibleModifications.get(0);
			// Example: mass 301.5, modification mass 1.0, charge 2 gives (301.5 - 1.0) * 2 = 601.
			double neutralMass = (((Compound) allCompounds.get(0)).getMass() - modification.getMass()) * modification.getCharge();
			Integer neutralMassKey = (int) Math.round(neutralMass);
			List<Integer> neutralMasses = new ArrayList<Integer>();
			neutralMasses.add(neutralMassKey);

			return neutralMasses;
		}

		// Apart from the 1:1 case above, at least two modifications are needed for the pairing
		// below.
		if (possibleModifications.size() < 2)
		{
			// if there are less than 2 modifications, obviously there are no
			// assignments
			return null;
		}

		// group compounds by charges
		Map<Integer, List<Compound>> charge2compounds = new HashMap<Integer, List<Compound>>();
		for (int i = 0; i < allCompounds.size(); i++)
		{
			// the charge of a compound is obtained by its isotope distance
			// d = 1/nc
			// because the first two peaks are enough since we are talking of 1.0
			// atomic mass unit isotope spacing
			Compound compound = (Compound) allCompounds.get(i);
			// A compound with one peak has no spacing to measure and is taken as singly charged.
			int charge = 1;
			if (compound.getPeaksCount() > 1)
			{
				double mass1 = compound.getPeaks().get(0).getMass();
				double mass2 = compound.getPeaks().get(1).getMass();
				// Charge is the reciprocal of the first spacing: 1.0 gives 1, 0.5 gives 2, 0.333
				// gives 3.
				charge = (int) Math.round(1 / (mass2 - mass1));
			}
			List<Compound> compoundsForCharge = charge2compounds.get(charge);
			if (compoundsForCharge == null)
			{
				compoundsForCharge = new ArrayList<Compound>();
				charge2compounds.put(charge, compoundsForCharge);
			}
			compoundsForCharge.add(compound);
		}

		// sort compounds within same charge
		Integer charge;
		for (Iterator<Integer> iter = charge2compounds.keySet().iterator(); iter.hasNext();)
		{
			charge = iter.next();
			List<Compound> chargedCompounds = charge2compounds.get(charge);
			Collections.sort(chargedCompounds, Compound.MassComparator);
		}

		// group modifications by charges
		Map<Integer, List<MassSpectrometerModification>> charge2modifications = new HashMap<Integer, List<MassSpectrometerModification>>();
		for (Iterator iter = possibleModifications.iterator(); iter.hasNext();)
		{
			MassSpectrometerModification modification = (MassSpectrometerModification) iter.next();
			// Only single-molecule modifications take part in charge matching.
			if (modification.getNumberMolecules() == 1)
			{
				charge = modification.getCharge();
				List<MassSpectrometerModification> chargedModifications = charge2modifications.get(charge);
				if (chargedModifications == null)
				{
					chargedModifications = new ArrayList<MassSpectrometerModification>();
					charge2modifications.put(charge, chargedModifications);
				}
				chargedModifications.add(modification);
			}
		}

		// sort modifications within same charge
		for (Iterator<Integer> iter = charge2modifications.keySet().iterator(); iter.hasNext();)
		{
			charge = iter.next();
			List<MassSpectrometerModification> chargedModifications = charge2modifications.get(charge);
			Collections.sort(chargedModifications);
		}

		List<Integer> matchedNeutralMasses = new ArrayList<Integer>();
		// Maps a rounded neutral mass to the first compound/modification pair that produced it. A
		// later, different compound with the same key confirms both.
		Map<Integer, CompoundModificationPair> neutralMass2compoundModificationPair = new HashMap<Integer, CompoundModificationPair>();

		for (Iterator<Integer> it = charge2compounds.keySet().iterator(); it.hasNext();)
		{
			charge = it.next();

			List<Compound> compounds = charge2compounds.get(charge);
			List<MassSpectrometerModification> modifications = charge2modifications.get(charge);

			// Compounds whose charge has no modification stay unassigned.
			if (modifications == null)
			{
				// if there are no modifications that could justify the charge,
				// then we will just skip the compounds
				continue;
			}

			// we will see if all the modifications of same charge state adduct pair up with the compounds
			for (Iterator<Compound> iter = compounds.iterator(); iter.hasNext();)
			{
				Compound compound = iter.next();
				// A compound assigned earlier is skipped. Otherwise the first modification that
				// confirms a match wins (see the break below).
				if (this.report.isCompoundAssigned(compound))
				{
					continue;
				}

				for (Iterator iterator = modifications.iterator(); iterator.hasNext();)
				{
					MassSpectrometerModification modification = (MassSpectrometerModification) iterator.next();
					Integer matchedNeutralMass = this.checkCompoundModificationPair(compound, modification, charge, neutralMass2compoundModificationPair, this.report);
					if (matchedNeutralMass != null)
					{
						matchedNeutralMasses.add(matchedNeutralMass);
						break;
					}

				}
			}
		}

		return matchedNeutralMasses;
	}

	/**
	 * Match a compound with a modification
	 * 
	 * @param compound
	 *            Compound to be matched
	 * @param modification
	 *            Modification to be matched
	 * @param charge
	 *            Charge
	 * @param neutralMass2compoundModificationPair
	 *            Current compound - modification matching
	 * @param report
	 *            Current report
	 * @return the matched neutral mass, or null if there is no match yet or a conflict
	 */
	private Integer checkCompoundModificationPair(Compound compound, MassSpectrometerModification modification, int charge,
			Map<Integer, CompoundModificationPair> neutralMass2compoundModificationPair, CompoundsParserReport report)
	{
		// Example: mass 301.5, charge 2, modification mass 2.0 gives 603 - 2 = 601. Keys are
		// rounded to whole units, so masses within 0.5 of each other collide.
		double neutralMass = compound.getMass() * charge - modification.getMass();
		Integer neutralMassKey = (int) Math.round(neutralMass);
		if (neutralMass2compoundModificationPair.containsKey(neutralMassKey))
		{
			// this neutral mass cannot determine for sure that a pair compound/modification has been already found
			// we have a possible key collision

			// there is a similar neutral mass, so this pair could be compatible
			CompoundModificationPair matchedPair = neutralMass2compoundModificationPair.get(neutralMassKey);
			Compound matchedCompound = matchedPair.getCompound();
			// The same compound reaching the same key through another modification is not a match.
			if (!compound.equals(matchedCompound))
			{
				if (!report.isCompoundAssigned(matchedCompound))
				{
					// add the modification to the compound
					CompoundsParser.addModificationToCompound(matchedCompound, matchedPair.getModification());
					report.setCompoundStatusAssigned(matchedCompound, true);
				}
				else
				{
					// the matched compound was already assigned to a modification, so we check whether it's the same
					// modification as this one
					if (!matchedPair.getModification().equals(matchedCompound.getModification()))
					{
						// if the modification is different, we cancel the existing neutral mass pairing
						// replacing it with this new pair
						// and we return no match
						neutralMass2compoundModificationPair.put(neutralMassKey, new CompoundModificationPair(compound, modification));
						return null;
					}
				}
				if (!report.isCompoundAssigned(compound))
				{
					CompoundsParser.addModificationToCompound(compound, modification);
					report.setCompoundStatusAssigned(compound, true);
				}
				return neutralMassKey;
			}
			return null;
		}
		// First pair for this key is recorded. A match needs a second, different compound.
		neutralMass2compoundModificationPair.put(neutralMassKey, new CompoundModificationPair(compound, modification));
		return null;
	}

	/**
	 * Return a report object with the result of parsing the compounds (e.g. which compounds where possibly assigned to a
	 * modification)
	 */
	public CompoundsParserReport getReport()
	{
		return this.report;
	}

	/**
	 * This is the default cluster method. It simply clusters peaks to group them into compounds. This will be followed by the compound optimization
	 * and addition of modifications.
	 */
	public List<Compound> getUnassignedCompounds(List<Peak> peaks)
	{
		// find compounds via the isotope spacing:
		// MASS_STEP has been already expressed as 1 and the standard error has been
		// set before
		List<Compound> compounds = new ArrayList<Compound>();
		// Null or empty input gives an empty list. The caller then reports on no compounds.
		if (peaks == null || peaks.isEmpty()) { return compounds; }

		// allIndexes.get(j) and massSteps.get(j) describe the same compound and must stay in step.
		List<List<Integer>> allIndexes = new ArrayList<List<Integer>>();

		List<Integer> compound0Indexes = new ArrayList<Integer>();
		// The first peak always starts compound 0. Later peaks attach only when heavier than a
		// compound's last peak, since every step tested is positive.
		compound0Indexes.add(new Integer(0));
		allIndexes.add(compound0Indexes);

		List<Double> massSteps = new ArrayList<Double>();
		massSteps.add(MASS_STEP); // the default value will be set for every compound

		// set the indexes of the peaks forming all the compounds
		for (int i = 1; i < peaks.size(); i++)
		{
			Peak peak = peaks.get(i);

			// see if the peak can be added to some compound
			boolean isPeakAssigned = false;
			// The peak goes to the first compound that accepts it. A peak never joins two
			// compounds.
			for (int j = 0; j < allIndexes.size(); j++)
			{
				List<Integer> compoundIndexes = allIndexes.get(j);
				Double massStep = massSteps.get(j);
				// try and attach the peak to the compound via checking the difference
				// between the mass of this peak and its predecessor
				double diff = peak.getMass() - peaks.get(compoundIndexes.get(compoundIndexes.size() - 1)).getMass();

				// Example: last peak 300.00, this peak 301.01. |1.01 - 1| = 0.01 < 0.02, so the
				// peak is attached.
				if (Math.abs(diff - massStep) < MASS_STEP_ERROR)
				{
					compoundIndexes.add(new Integer(i));
					isPeakAssigned = true;
					break;
				}

				// Charge is detected only on a compound's second peak. After that its step stays
				// fixed.
				if (compoundIndexes.size() == 1)
				{
					// check if the difference might be justified by the charge
					// If the difference is 1/2 or 1/3 or 1/4 or 1/5 then there is
					// a good chance the compound is charged
					for (int charge = MAX_CHARGE; charge >= 2; charge--)
					{
						if (Math.abs(diff - 1d / charge) < MASS_STEP_ERROR)
						{
							compoundIndexes.add(new Integer(i));
							massSteps.set(j, 1d / charge);
							isPeakAssigned = true;
							break;
						}
					}
					if (isPeakAssigned)
					{
						break;
					}
				}
			}

			if (!isPeakAssigned)
			{
				// create a new compound
				List<Integer> newCompoundIndexes = new ArrayList<Integer>();
				newCompoundIndexes.add(new Integer(i));
				allIndexes.add(newCompoundIndexes);
				massSteps.add(MASS_STEP); // the default value will be set for every compound
			}
		}

		// create the compounds
		for (Iterator<List<Integer>> iterator = allIndexes.iterator(); iterator.hasNext();)
		{
			List<Integer> compoundIndexes = iterator.next();
			List<Peak> compoundPeaks = new ArrayList<Peak>();
			for (Iterator<Integer> it = compoundIndexes.iterator(); it.hasNext();)
			{
				Integer index = it.next();
				// Each compound gets a copy from the factory rather than the caller's peak object.
				compoundPeaks.add(ComponentManager.getDomainObjectFactory().clone(peaks.get(index)));
			}
			Compound compound = ComponentManager.getDomainObjectFactory().createCompound(compoundPeaks);
			compounds.add(compound);
		}

		return compounds;
	}

	/**
	 * Helper method
	 */
	public static void addModificationToCompound(Compound compound, MassSpectrometerModification modification)
	{
		// The modification is cloned, so every compound holds its own copy.
		MassSpectrometerModification modificationClone = (MassSpectrometerModification) modification.clone();
		ModifiedCompound modifiedCompound = ComponentManager.getDomainObjectFactory().createModifiedCompound(modificationClone);
		compound.addModifiedCompound(modifiedCompound);
	}

	/**
	 * An instance of this class represents the assignment of a modification to a compound.
	 */
	public class CompoundModificationPair
	{
		private Compound						compound;
		private MassSpectrometerModification	modification;

		public CompoundModificationPair(Compound compound, MassSpectrometerModification modification)
		{
			this.compound = compound;
			this.modification = modification;
		}

		public Compound getCompound()
		{
			return this.compound;
		}

		public void setCompound(Compound compound)
		{
			this.compound = compound;
		}

		public MassSpectrometerModification getModification()
		{
			return this.modification;
		}

		public void setModification(MassSpectrometerModification modification)
		{
			this.modification = modification;
		}
	}

}
