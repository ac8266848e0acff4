/*
 * Builds an agglomerative clustering tree of compounds from a square similarity matrix whose row
 * order matches the compound list, then cuts it into clusters by a similarity threshold. The
 * constructor starts with one leaf Node per compound and repeatedly merges the most similar pair.
 * A merged node is scored against each remaining node by the median of all leaf-to-leaf
 * similarities. getClusters walks down from root and stops, on each path, at the first node whose
 * inner similarity reaches the threshold.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;

import gnu.trove.list.array.TDoubleArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generates a UPGMA hierarchical cluster tree (dendrogram) from a given (inner) similarity Matrix.
 */
public class UPGMA {

    /**
     * Read by medianSimilarity at leaf level; rows and columns are indexed by
     * ClusteringInstance.index.
     */
    protected double[][] similarityMatrix;
    protected Node root;


    protected class Node {
        List<ClusteringInstance> leafs;
        Node leftChild, rightChild;
        int id;
        /**
         * Similarity at which this node's two children were merged; leaves get 1.0.
         */
        double innerMedianSimilarity;

        public Node(ClusteringInstance ci) {
            this.leafs = new ArrayList<>();
            leafs.add(ci);
            rightChild = null;
            leftChild = null;
            this.innerMedianSimilarity = 1.0;
        }

        public Node(Node left, Node right) {
            this.leftChild = left;
            this.rightChild = right;
            this.leafs = new ArrayList<>();
            leafs.addAll(left.leafs);
            leafs.addAll(right.leafs);
            // A merged node reuses the left child's id, so it takes over that child's row and
            // column in the working matrix of the constructor.
            this.id = left.id;
        }

        public Node merge(Node other) {
            return new Node(this, other);
        }

        /**
         * Takes the median over every pair made of one leaf from each node, e.g. 2 and 2 leaves
         * give 4 values. The values come from the leaf-level similarityMatrix, not from earlier
         * merged scores.
         */
        public double medianSimilarity(Node other) {
            TDoubleArrayList sims = new TDoubleArrayList();
            for (ClusteringInstance a : leafs) {
                for (ClusteringInstance b : other.leafs) {
                    sims.add(similarityMatrix[a.index][b.index]);
                }
            }

            sims.sort();

            return median(sims);
        }

        public boolean isLeaf() {
            return leftChild == null && rightChild == null;
        }


    }

    public <T> UPGMA(List<Compound> compounds, double[][] _similarityMatrix) {
        List<ClusteringInstance> instances = new ArrayList<>();

        for (Compound c : compounds) {
            instances.add(new ClusteringInstance(c, 0));
        }

        this.similarityMatrix = MatrixUtils.clone(_similarityMatrix);

        for (int k = 0; k < instances.size(); k++) {
            instances.get(k).index = k;
        }

        List<Node> nodes = new ArrayList<>();

        for (ClusteringInstance ci : instances) {
            nodes.add(new Node(ci));
        }

        for (int k = 0; k < nodes.size(); k++) {
            // Ids start as the compound's position, which is also its row in the working matrix.
            nodes.get(k).id = nodes.get(k).leafs.get(0).index;
        }

        // Working matrix of current node-to-node scores, indexed by node id. It is overwritten as
        // nodes merge, while similarityMatrix keeps the leaf values.
        double[][] matrix = new double[nodes.size()][];
        for (int k = 0; k < matrix.length; k++) {
            matrix[k] = similarityMatrix[k].clone();
        }


        while (nodes.size() > 1) {
            int bestRow = 0, bestCol = 0;
            double bestSim = -1.0;
            for (int i = 0; i < nodes.size(); i++) {
                Node u = nodes.get(i);
                // Only j < i is scanned, so bestRow is always greater than bestCol. Strict
                // > keeps the first maximum in scan order on ties.
                for (int j = 0; j < i; j++) {
                    Node v = nodes.get(j);
                    double sim = matrix[u.id][v.id];
                    if (sim > bestSim) {
                        bestCol = j;
                        bestRow = i;
                        bestSim = sim;
                    }
                }
            }

            Node newOne = new Node(nodes.get(bestRow), nodes.get(bestCol));
            newOne.innerMedianSimilarity = bestSim;
            // Both merged nodes are nulled and then removed in the loop below, so the new node is
            // scored only against nodes that remain.
            nodes.set(bestRow, null);
            nodes.set(bestCol, null);

            Iterator<Node> iter = nodes.iterator();
            while (iter.hasNext()) {
                Node v = iter.next();
                if (v == null) {
                    iter.remove();
                } else {
                    matrix[newOne.id][v.id] = matrix[v.id][newOne.id] = newOne.medianSimilarity(v);
                }
            }
            // The new node is appended after scoring, so each pass shrinks the list by one and the
            // loop ends with the root alone.
            nodes.add(newOne);
        }
        this.root = nodes.get(0);
    }

    /**
     * Nodes merged below the threshold are split into their children, while other nodes and all
     * leaves are kept whole. E.g. with threshold 0.5, a root merged at 0.3 is split, and a child
     * merged at 0.7 becomes one cluster.
     */
    public List<List<Compound>> getClusters(double similarityThreshold) {
        List<Node> chosen = new ArrayList<>();
        List<Node> stack = new ArrayList<>();
        stack.add(root);

        while (stack.size() > 0) {
            Node n = stack.remove(stack.size() - 1);
            if (!n.isLeaf() && n.innerMedianSimilarity < similarityThreshold) {
                stack.add(n.leftChild);
                stack.add(n.rightChild);
            } else {
                chosen.add(n);
            }
        }

        List<List<Compound>> mps = new ArrayList<>();
        for (Node n : chosen) {
            List<Compound> cs = new ArrayList<>();
            for (ClusteringInstance i : n.leafs) {
                cs.add(i.compound);
            }
            mps.add(cs);
        }
        return mps;
    }

    /**
     * Expects sorted values and at least one of them. E.g. 0.1, 0.5, 0.9 gives 0.5, and 0.2, 0.4,
     * 0.6, 0.8 gives (0.6 + 0.4) / 2 = 0.5.
     */
    private static double median(TDoubleArrayList sims) {
        if (sims.size() == 1) {
            return sims.get(0);
        } else if (sims.size() % 2 != 0) {
            return sims.get(sims.size() / 2);
        } else {
            return (sims.get(sims.size() / 2) + sims.get(sims.size() / 2 - 1)) / 2.0;
        }
    }

    protected static class ClusteringInstance<T> implements Comparable<ClusteringInstance> {
        Compound compound;
        int index;

        public ClusteringInstance(Compound compound, int nnodes) {
            this.compound = compound;
        }

        @Override
        public int compareTo(ClusteringInstance o) {
            return compound.getName().compareTo(o.compound.getName());
        }
    }


}
