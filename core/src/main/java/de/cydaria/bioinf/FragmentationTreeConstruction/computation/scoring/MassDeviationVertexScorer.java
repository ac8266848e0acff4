package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * The closer the formula's m/z to the peak's, the better: the log density of a normal
 * distribution of the mass error whose standard deviation is half the allowed deviation (0 for
 * an exact match, -2 at the border). A synthetic peak gets 0.
 */
public class MassDeviationVertexScorer implements DecompositionScorer {

    @Override
    public double score(MolecularFormula formula, Ionization ion, ProcessedPeak peak, ProcessedInput input) {
        if (peak.isSynthetic()) return 0d;
        final Deviation dev = input.getMeasurementProfile().getAllowedMassDeviation();
        final double sd = dev.absoluteFor(peak.getMz()) / 2d;
        final double z = (peak.getMz() - ion.addToMass(formula.getMass())) / sd;
        return -0.5 * z * z;
    }
}
