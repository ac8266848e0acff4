package de.cydaria.bioinf.IsotopePatternAnalysis;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * A candidate formula of an MS1 isotope pattern with its score and its simulated pattern.
 */
public class IsotopePattern extends Scored<MolecularFormula> {

    private final SimpleSpectrum pattern;

    public IsotopePattern(MolecularFormula candidate, double score, SimpleSpectrum pattern) {
        super(candidate, score);
        this.pattern = pattern;
    }

    public SimpleSpectrum getPattern() {
        return pattern;
    }
}
