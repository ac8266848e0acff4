package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

import java.util.HashMap;
import java.util.Map;

/**
 * A bonus for losses that small molecules often show (water, carbon monoxide and dioxide,
 * ammonia, ...), a penalty for losses that are no molecule (negative ring-plus-double-bond
 * count).
 */
public class CommonLossEdgeScorer implements LossScorer {
    private static final String[] COMMON = {"H2O", "CO", "CO2", "NH3", "CH4", "C2H2", "C2H4", "HCN", "CH2O", "CH2O2", "CH3OH", "CH3N", "C2H4O2", "H3PO4", "SO3"};
    private final Map<MolecularFormula, Double> commonLosses = new HashMap<>();
    private final double implausibleLossPenalty;

    public CommonLossEdgeScorer() {
        for (String loss : COMMON) commonLosses.put(MolecularFormula.parse(loss), 1d);
        this.implausibleLossPenalty = -1d;
    }

    public Map<MolecularFormula, Double> getCommonLosses() {
        return commonLosses;
    }

    @Override
    public double score(Loss loss, ProcessedInput input) {
        final Double bonus = commonLosses.get(loss.getFormula());
        if (bonus != null) return bonus;
        return loss.getFormula().rdbe() < 0 ? implausibleLossPenalty : 0d;
    }
}
