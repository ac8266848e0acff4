/*
 * Models an ion type as three parts, an Ionization, an adduct formula and an in-source loss
 * formula, and converts masses and formulas between the neutral molecule and the measured ion.
 * parse reads a name in four steps: it splits off the charge, cuts the text after M into signed
 * terms, infers the charge when no suffix is given, then picks one term as the ionization and
 * sends the other '+' terms to the adduct and the '-' terms to the in-source loss. The public
 * factories swap the result for an equal entry of the known list in PeriodicTable, so such ions
 * carry the list's names. equals and hashCode ignore the name.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The kind of ion observed for a compound M: its {@link Ionization} (e.g. +H, +Na, -H), an
 * adduct that stays attached (e.g. NH3 in [M+NH4]+) and an in-source fragmentation, a loss
 * before measuring (e.g. H2O in [M+H-H2O]+). Written like "[M+H]+", "[M+Na]+" or "[M-H2O+H]+".
 */
public class PrecursorIonType {

    /**
     * A term is a sign, an optional multiplier and a formula token that runs until the next sign,
     * or '?' for an unknown ionization; "-2H2O" yields sign "-" and formula "2H2O".
     */
    private static final Pattern TERM = Pattern.compile("([+-])(\\d*)([A-Za-z][A-Za-z0-9()]*|\\?)");
    /**
     * Charge suffix such as "+", "-", "1+" or "+1"; digits may stand before or after the sign but
     * not on both sides.
     */
    private static final Pattern CHARGE = Pattern.compile("(\\d*)([+-])(\\d*)");
    private static final String[] POSITIVE_IONS = {"H", "Na", "K", "Li", "Ag", "Cs", "Rb"};
    private static final String[] NEGATIVE_IONS = {"Cl", "Br", "I", "F"};

    private final Ionization ionization;
    private final MolecularFormula adduct;
    private final MolecularFormula inSourceFragmentation;
    private final String name;

    /**
     * The argument order is ionization, in-source loss, adduct; a null name is replaced by one
     * built from the parts.
     */
    private PrecursorIonType(Ionization ionization, MolecularFormula inSourceFragmentation, MolecularFormula adduct, String name) {
        this.ionization = ionization;
        this.adduct = adduct;
        this.inSourceFragmentation = inSourceFragmentation;
        this.name = name != null ? name : buildName();
    }

    /**
     * Reads an ion type such as "[M+H]+", "[M + Na]+", "[M-H2O+H]+", "[M+NH4]+", "[M-H]-",
     * "[M]+", "[M+?]+" or "M+H". Only singly charged ions are supported. Throws
     * IllegalArgumentException for an unreadable name.
     */
    public static PrecursorIonType getPrecursorIonType(String name) {
        // Parsing with a null canonical name gives a generated name; returning the equal known
        // entry replaces it with the list's spelling, e.g. "[M-H2O+H]+" comes back named
        // "[M+H-H2O]+".
        final PrecursorIonType ion = parse(name, null);
        for (PrecursorIonType known : PeriodicTable.getInstance().getKnownIonTypes()) {
            if (known.equals(ion)) return known;
        }
        return ion;
    }

    /**
     * the ion type with only this ionization, no adduct and no in-source fragmentation
     */
    public static PrecursorIonType getPrecursorIonType(Ionization ionization) {
        final MolecularFormula empty = MolecularFormula.emptyFormula();
        // Only the name built from the Ionization is used further: it is parsed again, so the
        // ionization that parse picks for that name is the one returned.
        return getPrecursorIonType(new PrecursorIonType(ionization, empty, empty, null).toString());
    }

    public static PrecursorIonType unknown(int charge) {
        final MolecularFormula empty = MolecularFormula.emptyFormula();
        return new PrecursorIonType(Ionization.unknown(charge), empty, empty, null);
    }

    static PrecursorIonType parse(String name, String canonicalName) {
        final String s = name.replaceAll("\\s+", "");
        String inner, chargePart;
        if (s.startsWith("[")) {
            final int close = s.indexOf(']');
            if (close < 0) throw unreadable(name);
            inner = s.substring(1, close);
            chargePart = s.substring(close + 1);
        } else {
            inner = s;
            chargePart = "";
        }
        // The text inside the brackets must begin with M; the terms are read from position 1 on.
        if (!inner.startsWith("M")) throw unreadable(name);
        int charge = 0;
        if (!chargePart.isEmpty()) {
            final Matcher cm = CHARGE.matcher(chargePart);
            if (!cm.matches() || (!cm.group(1).isEmpty() && !cm.group(3).isEmpty())) throw unreadable(name);
            final String digits = cm.group(1) + cm.group(3);
            final int size = digits.isEmpty() ? 1 : Integer.parseInt(digits);
            // A size other than 1, as in "2+" or "+2", is rejected with its own message.
            if (size != 1) throw new IllegalArgumentException("Only singly charged ion types are supported: '" + name + "'");
            charge = cm.group(2).equals("+") ? 1 : -1;
        }
        // terms after M
        final Matcher tm = TERM.matcher(inner);
        int pos = 1;
        final java.util.List<String> signs = new java.util.ArrayList<>();
        final java.util.List<MolecularFormula> formulas = new java.util.ArrayList<>();
        boolean unknownIon = false;
        while (pos < inner.length()) {
            if (!tm.find(pos) || tm.start() != pos) throw unreadable(name);
            if (tm.group(3).equals("?")) {
                unknownIon = true;
            } else {
                signs.add(tm.group(1));
                try {
                    // The multiplier digits are put back in front of the formula so that
                    // MolecularFormula.parse applies them; a token it cannot read becomes the
                    // unknown-ion-type error.
                    formulas.add(MolecularFormula.parse(tm.group(2) + tm.group(3)));
                } catch (IllegalArgumentException e) {
                    throw unreadable(name);
                }
            }
            pos = tm.end();
        }
        if (charge == 0) {
            // "M+H" without brackets: the charge follows from the ion
            for (int i = 0; i < formulas.size() && charge == 0; ++i) {
                final String f = formulas.get(i).toString();
                // Terms are checked in order and the first match wins: "+H" or "+Na" makes the ion
                // positive, "-H" or "+Cl" negative; "M+NH4" matches neither, since NH4 is not a
                // listed ion, and is unreadable.
                if (signs.get(i).equals("+") && isOneOf(f, POSITIVE_IONS)) charge = 1;
                else if ((signs.get(i).equals("-") && f.equals("H")) || (signs.get(i).equals("+") && isOneOf(f, NEGATIVE_IONS))) charge = -1;
            }
            if (charge == 0) throw unreadable(name);
        }
        // pick the ionization
        Ionization ionization = null;
        int ionTerm = -1;
        MolecularFormula extraAdduct = MolecularFormula.emptyFormula();
        final MolecularFormula H = MolecularFormula.parse("H");
        // With '?' no term becomes the ionization, so every formula term goes to the adduct or the
        // loss below.
        if (unknownIon) {
            ionization = Ionization.unknown(charge);
        } else if (charge > 0) {
            // The Hill string is compared, so a term counts as a listed ion only if it is exactly
            // one atom of a listed element.
            for (int i = 0; i < formulas.size() && ionTerm < 0; ++i)
                if (signs.get(i).equals("+") && isOneOf(formulas.get(i).toString(), POSITIVE_IONS)) ionTerm = i;
            if (ionTerm >= 0) {
                final String f = formulas.get(ionTerm).toString();
                ionization = new Ionization("[M+" + f + "]+", 1, formulas.get(ionTerm), false);
            } else {
                // Otherwise the first '+' term containing hydrogen is read as protonation plus a
                // neutral adduct: "[M+NH4]+" gives ionization +H and extra adduct NH3.
                for (int i = 0; i < formulas.size() && ionTerm < 0; ++i)
                    if (signs.get(i).equals("+") && formulas.get(i).numberOfHydrogens() > 0) ionTerm = i;
                if (ionTerm >= 0) {
                    ionization = new Ionization("[M+H]+", 1, H, false);
                    extraAdduct = formulas.get(ionTerm).subtract(H);
                } else {
                    // With no usable term the molecule counts as charged without added atoms, as
                    // in "[M]+".
                    ionization = new Ionization("[M]+", 1, MolecularFormula.emptyFormula(), false);
                }
            }
        } else {
            for (int i = 0; i < formulas.size() && ionTerm < 0; ++i)
                if (signs.get(i).equals("-") && formulas.get(i).equals(H)) ionTerm = i;
            if (ionTerm >= 0) {
                // H.negate() gives H-1, the atom removed by deprotonation.
                ionization = new Ionization("[M-H]-", -1, H.negate(), false);
            } else {
                for (int i = 0; i < formulas.size() && ionTerm < 0; ++i)
                    if (signs.get(i).equals("+") && isOneOf(formulas.get(i).toString(), NEGATIVE_IONS)) ionTerm = i;
                if (ionTerm >= 0) {
                    ionization = new Ionization("[M+" + formulas.get(ionTerm) + "]-", -1, formulas.get(ionTerm), false);
                } else {
                    for (int i = 0; i < formulas.size() && ionTerm < 0; ++i)
                        if (signs.get(i).equals("+") && formulas.get(i).numberOfHydrogens() > 0) ionTerm = i;
                    if (ionTerm >= 0) {
                        ionization = new Ionization("[M-H]-", -1, H.negate(), false);
                        // In negative mode a '+' term with hydrogen is read as deprotonation plus
                        // an adduct one H larger: "[M+HCOO]-" gives ionization -H and adduct
                        // CH2O2, "[M+CH3COO]-" adduct C2H4O2.
                        extraAdduct = formulas.get(ionTerm).add(H);
                    } else {
                        ionization = new Ionization("[M]-", -1, MolecularFormula.emptyFormula(), false);
                    }
                }
            }
        }
        MolecularFormula adduct = extraAdduct, insource = MolecularFormula.emptyFormula();
        for (int i = 0; i < formulas.size(); ++i) {
            // The ionization term is skipped; whatever of it is not the ion itself is already in
            // extraAdduct.
            if (i == ionTerm) continue;
            // '+' terms add to the adduct and '-' terms to the in-source loss, e.g. "[M+H-H2O]+"
            // gives the loss H2O.
            if (signs.get(i).equals("+")) adduct = adduct.add(formulas.get(i));
            else insource = insource.add(formulas.get(i));
        }
        return new PrecursorIonType(ionization, insource, adduct, canonicalName);
    }

    private static boolean isOneOf(String s, String[] options) {
        for (String o : options) if (o.equals(s)) return true;
        return false;
    }

    private static IllegalArgumentException unreadable(String name) {
        return new IllegalArgumentException("Unknown ion type: '" + name + "'");
    }

    private String buildName() {
        final StringBuilder buf = new StringBuilder("[M");
        // Example: ionization +H with loss H2O gives "[M-H2O+H]+".
        if (!inSourceFragmentation.isEmpty()) buf.append('-').append(inSourceFragmentation);
        if (!adduct.isEmpty()) buf.append('+').append(adduct);
        final String ionName = ionization.getName();
        // Copies the ionization name from index 2 up to its ']': "+H]" from "[M+H]+", only "]"
        // from "[M]+"; the charge sign is appended next.
        buf.append(ionName, 2, ionName.indexOf(']') + 1);
        buf.append(ionization.getCharge() > 0 ? "+" : (ionization.getCharge() < 0 ? "-" : ""));
        return buf.toString();
    }

    public Ionization getIonization() {
        return ionization;
    }

    public MolecularFormula getAdduct() {
        return adduct;
    }

    public MolecularFormula getInSourceFragmentation() {
        return inSourceFragmentation;
    }

    public int getCharge() {
        return ionization.getCharge();
    }

    public boolean isIonizationUnknown() {
        return ionization.isIonizationUnknown();
    }

    public boolean hasNeitherAdductNorInsource() {
        return adduct.isEmpty() && inSourceFragmentation.isEmpty();
    }

    public PrecursorIonType withoutAdduct() {
        // canonical swaps in the known instance when one is equal, so removing the NH3 adduct from
        // the [M+NH4]+ type returns the known [M+H]+.
        return new PrecursorIonType(ionization, inSourceFragmentation, MolecularFormula.emptyFormula(), null).canonical();
    }

    public PrecursorIonType withoutInsource() {
        return new PrecursorIonType(ionization, MolecularFormula.emptyFormula(), adduct, null).canonical();
    }

    private PrecursorIonType canonical() {
        for (PrecursorIonType known : PeriodicTable.getInstance().getKnownIonTypes()) {
            if (known.equals(this)) return known;
        }
        return this;
    }

    /**
     * precursor m/z minus neutral mass: ionization plus adduct minus in-source loss
     */
    public double getModificationMass() {
        // Example [M+H-H2O]+: the mass of H minus one electron, minus the mass of H2O.
        return ionization.getMass() + adduct.getMass() - inSourceFragmentation.getMass();
    }

    public double neutralMassToPrecursorMass(double neutralMass) {
        return neutralMass + getModificationMass();
    }

    public double precursorMassToNeutralMass(double precursorMass) {
        return precursorMass - getModificationMass();
    }

    /**
     * neutral mass plus ionization and adduct (the in-source loss is not subtracted)
     */
    public double addIonAndAdduct(double neutralMass) {
        return neutralMass + ionization.getMass() + adduct.getMass();
    }

    /**
     * the formula of the molecule as measured (neutral): minus in-source loss, plus adduct
     */
    public MolecularFormula neutralMoleculeToMeasuredNeutralMolecule(MolecularFormula neutral) {
        // Example: [M+NH4]+ has adduct NH3, so C6H12O6 maps to C6H15NO6; the method below undoes
        // this.
        return neutral.subtract(inSourceFragmentation).add(adduct);
    }

    public MolecularFormula measuredNeutralMoleculeToNeutralMolecule(MolecularFormula measured) {
        return measured.add(inSourceFragmentation).subtract(adduct);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrecursorIonType)) return false;
        final PrecursorIonType other = (PrecursorIonType) o;
        // The name is left out, so a parsed type equals its known entry whatever spelling it was
        // read from.
        return ionization.equals(other.ionization) && adduct.equals(other.adduct) && inSourceFragmentation.equals(other.inSourceFragmentation);
    }

    @Override
    public int hashCode() {
        // Built from the same three parts that equals compares.
        return 31 * (31 * ionization.hashCode() + adduct.hashCode()) + inSourceFragmentation.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
