package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * The same bonus for every fragment: the higher, the larger the trees. An input may carry its
 * own bonus ({@link #fastReplace}), which then counts instead of the scorer's.
 */
public class TreeSizeScorer implements PeakScorer {
    private final double treeSizeScore;

    public TreeSizeScorer(double treeSizeScore) {
        this.treeSizeScore = treeSizeScore;
    }

    public double getTreeSizeScore() {
        return treeSizeScore;
    }

    /**
     * Sets the bonus of this input, for the graphs built from it afterwards.
     */
    public void fastReplace(ProcessedInput input, TreeSizeBonus bonus) {
        input.setAnnotation(TreeSizeBonus.class, bonus);
    }

    @Override
    public double score(ProcessedPeak peak, ProcessedInput input) {
        final TreeSizeBonus bonus = input.getAnnotation(TreeSizeBonus.class, null);
        return bonus == null ? treeSizeScore : bonus.score;
    }

    /**
     * Input annotation: the tree size bonus of this input.
     */
    public static class TreeSizeBonus {
        public final double score;

        public TreeSizeBonus(double score) {
            this.score = score;
        }
    }
}
