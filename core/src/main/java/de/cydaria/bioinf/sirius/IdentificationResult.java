package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;

import java.io.File;
import java.io.IOException;

/**
 * A candidate formula of an identification with its fragmentation tree, rank and scores. The raw
 * (standard) tree has the formulas of the measured molecule (with adduct); the resolved tree
 * those of the neutral molecule; the beautiful tree, once computed, explains more of the
 * spectrum.
 */
public class IdentificationResult {
    private final FTree tree;
    private final int rank;
    private final double isotopeScore;
    private FTree resolvedTree;
    private FTree beautifulTree;

    /**
     * a result of a tree computed before (e.g. read from a file): its isotope score is what its
     * overall score adds to the tree score
     */
    public IdentificationResult(FTree tree, int rank) {
        this(tree, rank, tree.getAnnotationOrThrow(TreeScoring.class).getOverallScore() - tree.getAnnotationOrThrow(TreeScoring.class).getTreeScore());
    }

    public IdentificationResult(FTree tree, int rank, double isotopeScore) {
        this.tree = tree;
        this.rank = rank;
        this.isotopeScore = isotopeScore;
    }

    public FTree getRawTree() {
        return tree;
    }

    public FTree getStandardTree() {
        return tree;
    }

    public synchronized FTree getResolvedTree() {
        if (resolvedTree == null) resolvedTree = new IonTreeUtils().treeToNeutralTree(tree);
        return resolvedTree;
    }

    /**
     * the beautiful tree, or null if it was not computed
     */
    public FTree getBeautifulTree() {
        return beautifulTree;
    }

    void setBeautifulTree(FTree beautifulTree) {
        this.beautifulTree = beautifulTree;
    }

    public PrecursorIonType getPrecursorIonType() {
        return tree.getAnnotationOrThrow(PrecursorIonType.class);
    }

    /**
     * the formula of the neutral molecule
     */
    public MolecularFormula getMolecularFormula() {
        return getPrecursorIonType().measuredNeutralMoleculeToNeutralMolecule(tree.getRoot().getFormula());
    }

    public int getRank() {
        return rank;
    }

    /**
     * tree score plus isotope score
     */
    public double getScore() {
        return tree.getAnnotationOrThrow(TreeScoring.class).getOverallScore();
    }

    public double getTreeScore() {
        return tree.getAnnotationOrThrow(TreeScoring.class).getTreeScore();
    }

    public double getIsotopeScore() {
        return isotopeScore;
    }

    /**
     * the tree of the neutral molecule (the resolved tree) as JSON
     */
    public String getNeutralizedJSONTree() {
        return new FTJsonWriter().treeToJsonString(getResolvedTree());
    }

    /**
     * writes the resolved tree as JSON
     */
    public void writeTreeToFile(File file) throws IOException {
        new FTJsonWriter().writeTreeToFile(file, getResolvedTree());
    }

    @Override
    public String toString() {
        return rank + ". " + getMolecularFormula() + " " + getPrecursorIonType() + " (" + getScore() + ")";
    }
}
