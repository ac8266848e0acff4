/*
 * Rescales a peak's mass, and then the masses of its isotope peaks in place, by the peak's charge.
 * The scaling is measured relative to the ionization modification mass that the experiment
 * supplies. correctPeak moves the peak itself and then calls correctIsotopePattern, which applies
 * the same formula to every isotope peak.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.charge;

import de.cydaria.bioinf.myxo.structure.Experiment;
import de.cydaria.bioinf.myxo.structure.IsotopePeak;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

public class ChargeCorrector
{
    /**
     * Example: mass 501.0 with modification mass 1.0 at charge 2 gives 2*(501.0-1.0)+1.0 = 1001.0.
     * At charge 1 the mass comes back unchanged.
     */
    private static double computeNewMass(double oldMass, double modiMass, int charge)
    {
        return charge * (oldMass - modiMass) + modiMass;
    }

    public void correctPeak(ModifiableMyxoPeak p, Experiment<ModifiableMyxoPeak> exp)
    {
        double modiMass = exp.getIonization().getModificationMass();
        int charge = p.getCharge();
        double newMass = computeNewMass(p.getMass(), modiMass, charge);
        p.setMass(newMass);
        correctIsotopePattern(p, exp);
    }

    public void correctIsotopePattern(ModifiableMyxoPeak p, Experiment<ModifiableMyxoPeak> exp)
    {
        double modiMass = exp.getIonization().getModificationMass();
        int charge = p.getCharge();
        for (IsotopePeak ip : p.getIsotopePattern()) {
            ip.setMass(computeNewMass(ip.getMass(), modiMass, charge));
        }
    }
}
