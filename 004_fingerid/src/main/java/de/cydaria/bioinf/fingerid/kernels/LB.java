/*
 * Compares fragmentation trees by formula features: each tree becomes a vector of counts or
 * weights per formula, and the kernel value is the dot product of two vectors. prepare builds the
 * training trees' vectors and packs them as sparse rows with one shared column per formula.
 * computeRow spreads the query vector into a dense array over those columns and takes its dot
 * product with each training row from from up to (not including) to. Subclasses change only
 * featureSpace and features.
 */
package de.cydaria.bioinf.fingerid.kernels;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.KernelRequirements;
import de.cydaria.bioinf.fingerid.TreeKernel;
import de.cydaria.bioinf.fingerid.utils.FormulaWeighter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loss-based tree kernel: the number of pairs of equal losses (by formula) of two trees, i.e. the
 * dot product of the trees' loss-formula counts. Subclasses compare other formula features of the
 * trees the same way.
 */
public class LB implements TreeKernel<LB.Preprocessed> {

    @Override
    public String getName() {
        return "LB";
    }

    @Override
    public Preprocessed prepare(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors, KernelRequirements requirements) {
        final Set<MolecularFormula> space = featureSpace(trees, requirements);
        final FormulaWeighter[] vectors = new FormulaWeighter[trees.length];
        for (int i = 0; i < trees.length; ++i) vectors[i] = features(trees[i], space);
        return new Preprocessed(space, vectors);
    }

    @Override
    public void computeRow(FTree[] trees, FTree tree, SimpleSpectrum spectrum, double precursor, double[] target, int from, int to, Preprocessed prepared) {
        // Example: the query has losses {H2O: 2, CO: 1} and training row j has {H2O: 1, CH4: 3};
        // only H2O is shared, so target[j] = 2 * 1 = 2.
        final double[] query = prepared.toColumns(features(tree, prepared.space));
        for (int j = from; j < to; ++j) {
            final int[] columns = prepared.indices[j];
            final double[] values = prepared.values[j];
            double sum = 0d;
            for (int k = 0; k < columns.length; ++k) sum += query[columns[k]] * values[k];
            target[j] = sum;
        }
    }

    @Override
    public double computeNorm(FTree tree, SimpleSpectrum spectrum, double precursor, Preprocessed prepared) {
        // Uses the full query vector, not only the training columns, so formulas seen in no
        // training tree still count here; {H2O: 2, CO: 1} gives 4 + 1 = 5.
        final FormulaWeighter query = features(tree, prepared.space);
        double sum = 0d;
        for (MolecularFormula f : query.getFormulas()) sum += query.get(f) * query.get(f);
        return sum;
    }

    /**
     * the formulas that features may have, null for any formula
     */
    protected Set<MolecularFormula> featureSpace(FTree[] trees, KernelRequirements requirements) {
        // The loss features here never read the space, so null is enough.
        return null;
    }

    /**
     * the feature vector of a tree: here the number of its losses per loss formula
     */
    protected FormulaWeighter features(FTree tree, Set<MolecularFormula> space) {
        final FormulaWeighter vector = new FormulaWeighter();
        // A formula lost on several edges is counted once per edge.
        for (Loss l : tree.losses()) vector.increment(l.getFormula());
        return vector;
    }

    /**
     * The feature vectors of the training trees, each formula occurring in them numbered as one
     * column, and the feature space the vectors were taken from. Serializable, formulas as text.
     */
    public static class Preprocessed implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Transient because the formulas are written and read as text by writeObject and
         * readObject.
         */
        private transient Map<MolecularFormula, Integer> columns;
        private transient Set<MolecularFormula> space;
        /**
         * Parallel arrays per training tree: indices[i][k] is the column of its k-th formula and
         * values[i][k] that formula's weight.
         */
        private int[][] indices;
        private double[][] values;

        Preprocessed(Set<MolecularFormula> space, FormulaWeighter[] vectors) {
            this.space = space;
            this.columns = new HashMap<>();
            this.indices = new int[vectors.length][];
            this.values = new double[vectors.length][];
            for (int i = 0; i < vectors.length; ++i) {
                final FormulaWeighter v = vectors[i];
                indices[i] = new int[v.getFormulas().size()];
                values[i] = new double[indices[i].length];
                int k = 0;
                for (MolecularFormula f : v.getFormulas()) {
                    Integer column = columns.get(f);
                    if (column == null) {
                        // Columns are numbered 0, 1, 2, … in order of first appearance, so the map
                        // size is always the next free number and the dense query array in
                        // toColumns fits exactly.
                        column = columns.size();
                        columns.put(f, column);
                    }
                    indices[i][k] = column;
                    values[i][k++] = v.get(f);
                }
            }
        }

        /**
         * the vector by column; formulas without a column cannot meet any training tree and are
         * left out
         */
        private double[] toColumns(FormulaWeighter vector) {
            final double[] dense = new double[columns.size()];
            for (MolecularFormula f : vector.getFormulas()) {
                final Integer column = columns.get(f);
                if (column != null) dense[column] = vector.get(f);
            }
            return dense;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            final String[] byColumn = new String[columns.size()];
            // Works because the column numbers run from 0 to size-1 without gaps, so every slot is
            // filled.
            for (Map.Entry<MolecularFormula, Integer> e : columns.entrySet()) byColumn[e.getValue()] = e.getKey().toString();
            out.writeObject(byColumn);
            // A null space is written as null so that reading restores "any formula" rather than
            // an empty set.
            if (space == null) {
                out.writeObject(null);
            } else {
                final List<String> formulas = new ArrayList<>();
                for (MolecularFormula f : space) formulas.add(f.toString());
                out.writeObject(formulas.toArray(new String[formulas.size()]));
            }
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Reads must follow the write order: default fields, then the formulas by column, then
            // the space.
            in.defaultReadObject();
            final String[] byColumn = (String[]) in.readObject();
            columns = new HashMap<>();
            for (int c = 0; c < byColumn.length; ++c) columns.put(MolecularFormula.parse(byColumn[c]), c);
            final String[] formulas = (String[]) in.readObject();
            if (formulas != null) {
                space = new HashSet<>();
                for (String f : formulas) space.add(MolecularFormula.parse(f));
            }
        }
    }
}
