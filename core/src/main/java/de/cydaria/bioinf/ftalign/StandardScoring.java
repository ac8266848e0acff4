package de.cydaria.bioinf.ftalign;

import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.treealign.scoring.Scoring;

import java.util.List;

/**
 * Scores the alignment of two fragmentation trees by their formulas. Every field is added to the
 * score as it is, so penalties are negative. Two equal formulas score the match score plus the
 * per-atom score times their number of non-hydrogen atoms; two different formulas score the
 * mismatch penalty plus the per-atom penalty times the number of non-hydrogen atoms in which they
 * differ (C6H10O5 and C5H10O4 differ in 2). Aligned fragments are scored with the fragment fields,
 * their incoming losses with the loss fields; a join scores the summed losses of both paths with
 * the join fields plus penaltyForEachJoin for each edge joined beyond the first on either side.
 * A fragment or loss aligned with a gap scores gapScore.
 */
public class StandardScoring implements Scoring<Fragment> {
    public float matchScore, scoreForEachNonHydrogen, missmatchPenalty, penaltyForEachNonHydrogen;
    public float lossMatchScore, lossScoreForEachNonHydrogen, lossMissmatchPenalty, lossPenaltyForEachNonHydrogen;
    public float penaltyForEachJoin, joinMatchScore, joinScoreForEachNonHydrogen, joinMissmatchPenalty, joinPenaltyForEachNonHydrogen;
    public float gapScore;

    /**
     * Equal formulas score 1 plus 0.5 per non-hydrogen atom in both flavours. With logOdds
     * (log-odds scores, negative for unrelated trees) each mismatch scores -1 and -0.5 per
     * differing non-hydrogen atom, each gap and each extra joined edge -1; without, mismatches,
     * gaps and joins score 0, so the score counts what both trees share.
     */
    public StandardScoring(boolean logOdds) {
        matchScore = lossMatchScore = joinMatchScore = 1f;
        scoreForEachNonHydrogen = lossScoreForEachNonHydrogen = joinScoreForEachNonHydrogen = 0.5f;
        final float penalty = logOdds ? -1f : 0f, atomPenalty = logOdds ? -0.5f : 0f;
        missmatchPenalty = lossMissmatchPenalty = joinMissmatchPenalty = penalty;
        penaltyForEachNonHydrogen = lossPenaltyForEachNonHydrogen = joinPenaltyForEachNonHydrogen = atomPenalty;
        penaltyForEachJoin = penalty;
        gapScore = penalty;
    }

    @Override
    public float scoreRoots(Fragment left, Fragment right) {
        return compare(left.getFormula(), right.getFormula(), matchScore, scoreForEachNonHydrogen, missmatchPenalty, penaltyForEachNonHydrogen);
    }

    @Override
    public float match(Fragment left, Fragment right) {
        return scoreRoots(left, right) + compare(left.getIncomingEdge().getFormula(), right.getIncomingEdge().getFormula(),
                lossMatchScore, lossScoreForEachNonHydrogen, lossMissmatchPenalty, lossPenaltyForEachNonHydrogen);
    }

    @Override
    public float gap(Fragment vertex) {
        return gapScore;
    }

    @Override
    public float join(List<Fragment> leftPath, List<Fragment> rightPath) {
        final float fragments = scoreRoots(leftPath.get(leftPath.size() - 1), rightPath.get(rightPath.size() - 1));
        final float losses = compare(summedLoss(leftPath), summedLoss(rightPath),
                joinMatchScore, joinScoreForEachNonHydrogen, joinMissmatchPenalty, joinPenaltyForEachNonHydrogen);
        return fragments + losses + penaltyForEachJoin * (leftPath.size() - 1 + rightPath.size() - 1);
    }

    private static MolecularFormula summedLoss(List<Fragment> path) {
        MolecularFormula sum = MolecularFormula.emptyFormula();
        for (Fragment f : path) sum = sum.add(f.getIncomingEdge().getFormula());
        return sum;
    }

    private static float compare(MolecularFormula a, MolecularFormula b, float match, float perAtomMatch, float mismatch, float perAtomMismatch) {
        if (a.equals(b)) return match + perAtomMatch * (a.atomCount() - a.numberOfHydrogens());
        final MolecularFormula difference = a.subtract(b);
        int differing = 0;
        for (Element e : difference.elementArray()) {
            if (!e.getSymbol().equals("H")) differing += Math.abs(difference.numberOf(e));
        }
        return mismatch + perAtomMismatch * differing;
    }
}
