package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;

/**
 * Turns trees of the measured molecule into trees of the neutral molecule.
 */
public class IonTreeUtils {

    /**
     * A tree whose root is the neutral molecule of the tree's {@link PrecursorIonType}: the
     * adduct is removed from every fragment that contains it, and a molecule that lost a
     * fragment in the source gets a new root (the neutral molecule) above the measured one, with
     * the in-source loss as its edge. The ion type annotation of the new tree has neither adduct
     * nor in-source loss. A tree without an ion type, or whose ion type has neither, is returned
     * as it is.
     */
    public FTree treeToNeutralTree(FTree tree) {
        final PrecursorIonType ionType = tree.getAnnotationOrNull(PrecursorIonType.class);
        if (ionType == null || ionType.hasNeitherAdductNorInsource()) return tree;
        final MolecularFormula adduct = ionType.getAdduct(), insource = ionType.getInSourceFragmentation();
        final MolecularFormula rootFormula = neutral(tree.getRoot().getFormula(), adduct);
        final FTree neutralTree;
        final Fragment[] copies = new Fragment[tree.numberOfVertices()];
        if (insource.isEmpty()) {
            neutralTree = new FTree(rootFormula);
            copies[0] = neutralTree.getRoot();
        } else {
            neutralTree = new FTree(rootFormula.add(insource));
            copies[0] = neutralTree.addFragment(neutralTree.getRoot(), rootFormula, insource);
        }
        for (Loss l : tree.losses()) {
            final Fragment parent = copies[l.getSource().getVertexId()];
            final MolecularFormula formula = neutral(l.getTarget().getFormula(), adduct);
            final Fragment child = neutralTree.addFragment(parent, formula);
            neutralTree.losses.get(neutralTree.losses.size() - 1).setWeight(l.getWeight());
            copies[l.getTarget().getVertexId()] = child;
        }
        copyAnnotations(tree, neutralTree, copies);
        neutralTree.setTreeWeight(tree.getTreeWeight());
        neutralTree.setAnnotation(PrecursorIonType.class, PrecursorIonType.getPrecursorIonType(ionType.getIonization()));
        return neutralTree;
    }

    private static MolecularFormula neutral(MolecularFormula f, MolecularFormula adduct) {
        return f.isSubtractable(adduct) ? f.subtract(adduct) : f;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyAnnotations(FTree from, FTree to, Fragment[] copies) {
        for (java.util.Map.Entry<Class<?>, Object> e : from.getAnnotations().entrySet())
            to.setAnnotation((Class) e.getKey(), e.getValue());
        for (FragmentAnnotation a : from.getFragmentAnnotations()) {
            final FragmentAnnotation b = to.getOrCreateFragmentAnnotation(a.getAnnotationType());
            for (Fragment f : from) b.set(copies[f.getVertexId()], a.get(f));
        }
        for (LossAnnotation a : from.getLossAnnotations()) {
            final LossAnnotation b = to.getOrCreateLossAnnotation(a.getAnnotationType());
            for (Loss l : from.losses()) b.set(copies[l.getTarget().getVertexId()].getIncomingEdge(), a.get(l));
        }
    }
}
