/*
 * Holds one element's data: its isotopes as parallel arrays of nominal masses, exact masses and
 * abundances that share one index. The constructor finds the most abundant isotope once, and both
 * the mass and the integer mass read that index. Identity, hashing and order all use the atomic
 * number alone.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

/**
 * A chemical element of the {@link PeriodicTable} with its isotopes. Elements are ordered by
 * atomic number.
 */
public class Element implements Comparable<Element> {

    private final int id;
    private final String symbol;
    private final String name;
    private final int atomicNumber;
    private final int valence;
    private final int[] nominalMasses;
    private final double[] masses;
    private final double[] abundances;
    private final int mostAbundant;

    Element(int id, String symbol, String name, int atomicNumber, int valence, int[] nominalMasses, double[] masses, double[] abundances) {
        this.id = id;
        this.symbol = symbol;
        this.name = name;
        this.atomicNumber = atomicNumber;
        this.valence = valence;
        this.nominalMasses = nominalMasses;
        this.masses = masses;
        this.abundances = abundances;
        // Only a strictly greater abundance replaces best, so on a tie the first isotope wins;
        // with a single isotope, index 0 is used.
        int best = 0;
        for (int i = 1; i < abundances.length; ++i) if (abundances[i] > abundances[best]) best = i;
        this.mostAbundant = best;
    }

    /**
     * position of this element in the periodic table's element list
     */
    public int getId() {
        return id;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }

    public int getValence() {
        return valence;
    }

    /**
     * monoisotopic mass: the mass of the most abundant isotope
     */
    public double getMass() {
        return masses[mostAbundant];
    }

    /**
     * Reads the same most-abundant index as getMass, so both values describe one isotope.
     */
    public int getIntegerMass() {
        return nominalMasses[mostAbundant];
    }

    /**
     * average mass, weighted by the natural abundances of the isotopes
     */
    public double getAverageMass() {
        // Dividing by the summed abundances still gives a weighted mean when they do not add to 1.
        // For example, masses 12 and 13.0034 with abundances 0.9893 and 0.0107 give about 12.0107.
        double sum = 0d, abundance = 0d;
        for (int i = 0; i < masses.length; ++i) {
            sum += masses[i] * abundances[i];
            abundance += abundances[i];
        }
        return sum / abundance;
    }

    public int numberOfIsotopes() {
        return masses.length;
    }

    public double getIsotopeMass(int i) {
        return masses[i];
    }

    public int getIsotopeNominalMass(int i) {
        return nominalMasses[i];
    }

    public double getIsotopeAbundance(int i) {
        return abundances[i];
    }

    @Override
    public int compareTo(Element o) {
        // The order uses only the atomic number, matching equals and hashCode, so elements serve
        // as keys both in sorted arrays and in hash maps.
        return Integer.compare(atomicNumber, o.atomicNumber);
    }

    @Override
    public boolean equals(Object o) {
        // Two Element objects with the same atomic number are equal even if their symbols or
        // isotopes differ.
        return this == o || (o instanceof Element && ((Element) o).atomicNumber == atomicNumber);
    }

    @Override
    public int hashCode() {
        return atomicNumber;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
