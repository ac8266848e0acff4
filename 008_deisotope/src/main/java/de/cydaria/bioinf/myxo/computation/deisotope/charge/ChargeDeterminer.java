package de.cydaria.bioinf.myxo.computation.deisotope.charge;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Determines the charge of a found isotope pattern
 */
public interface ChargeDeterminer
{
    /**
     * Determine charge and set it on the IsotopeCandidate, if it is possible to determine
     * the charge. If the charge is can't determined, the value of IsotopePattern' charge value
     * is set to -1.
     */
    void determineCharge(IsotopeCandidate pattern);
}
