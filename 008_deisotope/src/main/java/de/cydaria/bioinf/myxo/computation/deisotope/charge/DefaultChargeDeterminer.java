/*
 * Infers a pattern's charge from the spacings between its consecutive peaks: the first charge from
 * 1 to 3 for which every spacing lies within 15% of 1/charge is stored, otherwise -1.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.charge;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.List;

public class DefaultChargeDeterminer implements ChargeDeterminer
{
    @Override
    public void determineCharge(IsotopeCandidate pattern)
    {
        List<ModifiableMyxoPeak> peaks = pattern.getPattern();
        double[] diffs = new double[peaks.size()-1];
        for (int i = 0; i< peaks.size()-1; ++i) {
            double mass1 = peaks.get(i).getMass();
            double mass2 = peaks.get(i+1).getMass();
            diffs[i] = mass2 - mass1;
        }

        // try out charges from 1 up to 3
        int resCharge = -1;
        charge: for (int charge=1; charge <= 3; ++charge) {
            for (double diff: diffs) {
                double temp = 1d/charge;
                // Example: spacings 0.49 and 0.51 fail charge 1 because they are below 0.85, but
                // they fit charge 2, whose window is 0.425 to 0.575. A single-peak pattern has no
                // spacings, so charge 1 passes at once.
                if (diff < 0.85*temp || diff > 1.15*temp) continue charge;
            }
            resCharge = charge;
            break;
        }

        pattern.setCharge(resCharge);
    }
}
