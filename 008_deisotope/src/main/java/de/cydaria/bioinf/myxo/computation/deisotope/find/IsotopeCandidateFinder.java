package de.cydaria.bioinf.myxo.computation.deisotope.find;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.List;

/**
 * Finds all IsotopePattern candidates in a set of Peaks.
 */
public interface IsotopeCandidateFinder
{
    /**
     * Find all possible MS1 IsotopeCandidates within the ModifiableMyxoPeaks. There should be
     * nothing that takes more then O(n^2) (n = peaks.size()), because this does not scale
     * @param peaks peaks to be searched
     * @param ppm work with decimal digits in ppm
     */
    List<IsotopeCandidate> findMS1Candidates(List<ModifiableMyxoPeak> peaks, double ppm);

    /**
     * Finds all possible MS2 IsotopeCandidates within the ModifiableMyxoPeaks. There should
     * not be something that takes more then O(n^2) (n = peaks.size()), otherwise this thing
     * does not scale
     */
    List<IsotopeCandidate> findMS2Candidates(List<ModifiableMyxoPeak> peaks, double ppm, IsotopeCandidate ms1Pattern);
}
