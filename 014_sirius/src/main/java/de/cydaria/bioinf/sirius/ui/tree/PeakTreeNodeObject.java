package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.text.DecimalFormat;

/**
 * Class used as an <em>user-object</em> for a node in the project tree representing a Peak.
 */
public class PeakTreeNodeObject extends TreeNodeObject {
    private Peak peak;

    public PeakTreeNodeObject(Peak peak) {
        this.peak = peak;
    }

    public Object getUserObject() {
        return peak;
    }

    public String toString() {
        // Prints up to four decimals and drops trailing zeros: 123.45678 becomes "123.4568" and
        // 100.0 becomes "100". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("0.####");
        return df.format(peak.getMass())+" "+df.format(peak.getAbundance());
    }
}
