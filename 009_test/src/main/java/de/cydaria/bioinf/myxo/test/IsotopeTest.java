/*
 * Builds the sorted set of all sums of five isotope mass spacings, each divided by the charge,
 * that stay below 5.5/charge, and writes them to a text file one per line. A TreeSet serves as a
 * worklist: the smallest pending position is taken, recorded, then extended by every spacing.
 */
package de.cydaria.bioinf.myxo.test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.TreeSet;

public class IsotopeTest {

    private static final double CARBON_DIFF = 1.003355;
    private static final double SULPHUR_DIFF = 1.995796;
    private static final double CHLORINE_DIFF = 1.99705;
    private static final double BROMINE_DIFF = 1.9979535;
    private static final double BORIC_DIFF = 0.996368;

    private static void generateGrid(int charge) {

        // Dividing by charge turns mass spacings into m/z steps; for charge 2 the carbon step
        // becomes 0.5016775.
        double[] searchDiffs = new double[5];
        searchDiffs[0] = CARBON_DIFF / charge;
        searchDiffs[1] = SULPHUR_DIFF / charge;
        searchDiffs[2] = CHLORINE_DIFF / charge;
        searchDiffs[3] = BROMINE_DIFF / charge;
        searchDiffs[4] = BORIC_DIFF / charge;

        double startMass = 0;

        TreeSet<Double> nextStartPositions = new TreeSet<>();
        nextStartPositions.add(startMass);

        // collect every combination of isotope differences below 5.5 / charge
        TreeSet<Double> grid = new TreeSet<>();
        int counter = 0;
        while (!nextStartPositions.isEmpty()) {
            ++counter;
            double pos = nextStartPositions.first();
            nextStartPositions.remove(pos);

            // Positions at the limit are dropped without expansion; since every spacing is
            // positive, this ends the loop.
            if (pos >= 5.5/charge) continue;
            System.out.println("----------\n" + pos + " size: " + nextStartPositions.size());
            grid.add(pos);

            for (double diff : searchDiffs) {
                double scanPos = diff + pos;
                System.out.println(diff + " " + scanPos);
                // Sums reached in different orders are stored once only if their doubles match
                // exactly.
                nextStartPositions.add(scanPos);
            }
        }


        // the hard-coded output folder is made on first run
        new File("/home/jdoe/grid" + charge + ".txt").getParentFile().mkdirs();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter("/home/jdoe/grid" + charge + ".txt"))) {
            for (double d : grid) {
                writer.write(d + "\n");
            }

        } catch (Exception ex) {
            // Any write failure is rethrown unchecked.
            throw new RuntimeException(ex);
        }

    }


    public static void main(String[] args) {
        generateGrid(1);
    }

}
