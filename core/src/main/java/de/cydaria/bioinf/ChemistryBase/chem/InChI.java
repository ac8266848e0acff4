package de.cydaria.bioinf.ChemistryBase.chem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An InChI together with its InChIKey. {@code in3D} is the InChI as given, {@code in2D} the same
 * InChI without stereo, isotope and fixed-H layers. Either the key or the InChI may be null.
 */
public class InChI {

    private static final Pattern NON_2D_LAYER = Pattern.compile("/[btmrsfi]");
    private static final Pattern PROTON_LAYER = Pattern.compile("/p([+-]?\\d+)");

    public final String key;
    public final String in2D;
    public final String in3D;

    public InChI(String key, String inchi) {
        this.key = key;
        this.in3D = inchi;
        this.in2D = inchi == null ? null : inchi2d(inchi);
    }

    /**
     * cuts the InChI before its first stereo (/b, /t, /m, /s), isotope (/i), fixed-H (/f) or
     * reconnected (/r) layer, e.g. "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3/t..." keeps everything
     * before "/t"
     */
    public static String inchi2d(String inchi) {
        final Matcher m = NON_2D_LAYER.matcher(inchi);
        // the main layer starts after "InChI=1S/" and must not be cut
        final int start = inchi.indexOf('/');
        if (start >= 0 && m.find(start + 1)) return inchi.substring(0, m.start());
        return inchi;
    }

    /**
     * the first block of the key (14 characters: the connectivity), or null without key
     */
    public String key2D() {
        return key == null ? null : key.substring(0, Math.min(14, key.length()));
    }

    /**
     * the molecular formula from the formula layer, with the protons of the /p layer added
     */
    public MolecularFormula extractFormula() {
        if (in3D == null) throw new IllegalStateException("InChI without InChI string");
        final String[] layers = in3D.split("/");
        if (layers.length < 2) throw new IllegalArgumentException("InChI without formula layer: " + in3D);
        MolecularFormula formula = MolecularFormula.parse(layers[1]);
        final Matcher p = PROTON_LAYER.matcher(in3D);
        if (p.find()) formula = formula.add(MolecularFormula.parse("H").multiply(Integer.parseInt(p.group(1).replace("+", ""))));
        return formula;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InChI)) return false;
        final InChI other = (InChI) o;
        return key != null && other.key != null ? key.equals(other.key) : java.util.Objects.equals(in3D, other.in3D);
    }

    @Override
    public int hashCode() {
        // equals may match either by key or by InChI string, so no hash of either field agrees with it
        return 0;
    }

    @Override
    public String toString() {
        return in3D != null ? in3D : key;
    }
}
