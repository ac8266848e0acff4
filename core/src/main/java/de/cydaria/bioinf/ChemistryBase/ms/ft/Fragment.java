package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A vertex of a fragmentation graph or tree: a molecular formula explaining a peak. The colour is
 * the index of the peak it explains (in a graph, several fragments share a colour). A tree
 * fragment has at most one incoming loss; the root has none.
 */
public class Fragment {
    int vertexId;
    private final MolecularFormula formula;
    private int color;
    final List<Loss> incomingEdges = new ArrayList<>(1);
    final List<Loss> outgoingEdges = new ArrayList<>();

    Fragment(int vertexId, MolecularFormula formula, int color) {
        this.vertexId = vertexId;
        this.formula = formula;
        this.color = color;
    }

    public int getVertexId() {
        return vertexId;
    }

    public MolecularFormula getFormula() {
        return formula;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isRoot() {
        return incomingEdges.isEmpty();
    }

    public boolean isLeaf() {
        return outgoingEdges.isEmpty();
    }

    public int inDegree() {
        return incomingEdges.size();
    }

    public int outDegree() {
        return outgoingEdges.size();
    }

    /**
     * the (first) loss leading to this fragment, null for the root
     */
    public Loss getIncomingEdge() {
        return incomingEdges.isEmpty() ? null : incomingEdges.get(0);
    }

    public List<Loss> getIncomingEdges() {
        return Collections.unmodifiableList(incomingEdges);
    }

    public List<Loss> getOutgoingEdges() {
        return Collections.unmodifiableList(outgoingEdges);
    }

    public Loss getOutgoingEdge(int i) {
        return outgoingEdges.get(i);
    }

    /**
     * the source of the (first) incoming loss, null for the root
     */
    public Fragment getParent() {
        return incomingEdges.isEmpty() ? null : incomingEdges.get(0).getSource();
    }

    public Fragment getChildren(int i) {
        return outgoingEdges.get(i).getTarget();
    }

    public List<Fragment> getChildren() {
        final List<Fragment> children = new ArrayList<>(outgoingEdges.size());
        for (Loss l : outgoingEdges) children.add(l.getTarget());
        return children;
    }

    @Override
    public String toString() {
        return formula + " (" + vertexId + ")";
    }
}
