package de.cydaria.bioinf.ChemistryBase.chem;

/**
 * How a neutral molecule got its charge: the atoms added (e.g. H for [M+H]+, Na for [M+Na]+) or
 * removed (H-1 for [M-H]-) together with the electrons the charge implies. An unknown ionization
 * knows its charge and is taken as [M+H]+ or [M-H]- for its atoms and mass.
 */
public class Ionization {

    private final String name;
    private final int charge;
    private final MolecularFormula atoms;
    private final boolean unknown;

    Ionization(String name, int charge, MolecularFormula atoms, boolean unknown) {
        this.name = name;
        this.charge = charge;
        this.atoms = atoms;
        this.unknown = unknown;
    }

    public static Ionization unknown(int charge) {
        final int c = Integer.signum(charge);
        return new Ionization(c > 0 ? "[M+?]+" : (c < 0 ? "[M+?]-" : "[M+?]"), c, MolecularFormula.parse("H").multiply(c), true);
    }

    public int getCharge() {
        return charge;
    }

    /**
     * atoms added to (negative amounts: removed from) the neutral molecule
     */
    public MolecularFormula getAtoms() {
        return atoms;
    }

    /**
     * mass difference between the ion and the neutral molecule: the atoms' mass minus one
     * electron mass per positive charge
     */
    public double getMass() {
        return atoms.getMass() - charge * PeriodicTable.ELECTRON_MASS;
    }

    public boolean isIonizationUnknown() {
        return unknown;
    }

    public double addToMass(double neutralMass) {
        return neutralMass + getMass();
    }

    public double subtractFromMass(double ionMass) {
        return ionMass - getMass();
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ionization)) return false;
        final Ionization other = (Ionization) o;
        return charge == other.charge && unknown == other.unknown && atoms.equals(other.atoms);
    }

    @Override
    public int hashCode() {
        return 31 * atoms.hashCode() + charge + (unknown ? 7 : 0);
    }

    @Override
    public String toString() {
        return name;
    }
}
