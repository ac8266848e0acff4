/*
 * Builds a square kernel between boolean fingerprints in which each entry is the number of
 * agreeing bits minus the number of disagreeing bits. Each fingerprint is first reduced to its
 * sorted list of set-bit indices. Worker tasks fill the upper triangle row by row by merging these
 * lists, and the calling thread then mirrors it, sets the diagonal and, if asked, normalizes with
 * Kernels.norm.
 */
package de.cydaria.bioinf.fingerid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FingerprintKernel {

    public double[][] buildKernel(boolean[][] fingerprints) {
        return buildKernel(fingerprints, false);
    }

    public double[][] buildKernel(boolean[][] fingerprints, boolean normalize) {
        // The pool is sized to the processor count and shut down once the matrix is complete.
        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        final double[][] matrix = generateTargetMatrix(service, fingerprints, normalize);
        service.shutdown();
        return matrix;
    }

    private double[][] generateTargetMatrix(ExecutorService service, boolean[][] F, boolean normalize) {
        final double[][] matrix = new double[F.length][F.length];
        final int[][] fingerprintIndizes = new int[F.length][];
        // One buffer sized by the first fingerprint serves every row, so all fingerprints must
        // have that length.
        int[] buffer = new int[F[0].length];
        for (int i=0; i < F.length; ++i) {
            boolean[] row = F[i];
            int k=0;
            for (int j=0; j < row.length; ++j) {
                // Indices are collected in increasing order, which the merge in calcFpTargetRow
                // relies on.
                if (row[j]) buffer[k++] = j;
            }
            fingerprintIndizes[i] = Arrays.copyOf(buffer, k);
        }
        makeFingerprintMatrix(service, matrix, fingerprintIndizes, F[0].length, F, normalize);
        return matrix;
    }

    private void makeFingerprintMatrix(ExecutorService service, final double[][] targetMatrix, final int[][] fingerprintIndizes, final int totalLength, final boolean[][] F, final boolean normalize) {
        ArrayList<Future> futures = new ArrayList<>();
        for (int i=0; i < targetMatrix.length/2; ++i) {
            final int I = i;
            futures.add(service.submit(new Runnable() {
                @Override
                public void run() {
                    calcFpTargetRow(targetMatrix[I],I, fingerprintIndizes, totalLength);
                    calcFpTargetRow(targetMatrix[fingerprintIndizes.length-I-1],fingerprintIndizes.length-I-1, fingerprintIndizes, totalLength);
                }
            }));
        }
        if (targetMatrix.length % 2 != 0) {
            final int MIDDLE = targetMatrix.length/2;
            futures.add(service.submit(new Runnable() {
                @Override
                public void run() {
                    calcFpTargetRow(targetMatrix[MIDDLE],MIDDLE, fingerprintIndizes, totalLength);
                }
            }));
        }
        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        for (int i=0; i < targetMatrix.length; ++i) {
            // A fingerprint agrees with itself on every bit, so the diagonal holds the full
            // length.
            targetMatrix[i][i] = totalLength;
            for (int j=i+1; j < targetMatrix.length; ++j)
                targetMatrix[j][i] = targetMatrix[i][j];
        }
        if (normalize) {
            for (int i=0; i < targetMatrix.length; ++i) {
                for (int j=0; j < i; ++j) {
                    // Each off-diagonal entry is normalized using both diagonal values; the
                    // diagonals are set to 1 only afterwards, so they are still intact here.
                    targetMatrix[i][j] = targetMatrix[j][i] = Kernels.norm(targetMatrix[i][j], targetMatrix[i][i], targetMatrix[j][j]);
                }
            }
            for (int i=0; i < targetMatrix.length; ++i)
                targetMatrix[i][i] = 1d;
        }

    }

    private void calcFpTargetRow(double[] targetRow, int i, final int[][] fpIdx, final int totalLength) {
        final int[] as = fpIdx[i];
        for (int j=i+1; j < targetRow.length; ++j) {
            int[] bs = fpIdx[j];
            int count = 0;
            int a = 0, b = 0;
            // A two-pointer merge over the sorted index lists counts the bits set in both
            // fingerprints.
            while (a < as.length && b < bs.length) {
                if (as[a] == bs[b]) {
                    ++count;
                    ++a;
                    ++b;
                } else if (as[a] > bs[b]) {
                    ++b;
                } else {
                    ++a;
                }
            }
            // Agreements are the bits set in both plus the bits set in neither, which is count +
            // (totalLength - as.length - bs.length + count).
            targetRow[j] = (2*count) + totalLength - (as.length + bs.length);
            // Turns agreements into agreements minus disagreements, 2*agree - totalLength. With
            // totalLength 4, as={0,1} and bs={1,2}: count is 1, agree is 2 and the result is 0.
            targetRow[j] -= (totalLength-targetRow[j]);
        }
    }
}
