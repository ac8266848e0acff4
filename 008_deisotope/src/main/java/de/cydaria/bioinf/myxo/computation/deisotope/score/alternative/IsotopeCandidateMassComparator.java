/*
 * Orders isotope candidates by ascending monoisotopic mass; equal masses, and any NaN mass,
 * compare as 0.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

import java.util.Comparator;

class IsotopeCandidateMassComparator implements Comparator<IsotopeCandidate> {

	@Override
	public int compare(IsotopeCandidate o1, IsotopeCandidate o2) {
		double mass1 = o1.getMonoisotopicMass();
		double mass2 = o2.getMonoisotopicMass();
		if (mass1 < mass2) return -1;
		if (mass1 > mass2) return 1;
		return 0;
	}

}
