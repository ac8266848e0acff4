package de.cydaria.bioinf.commons.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JPanel;

/**
 * Form building on JGoodies Forms. Column and row lists are comma separated JGoodies specs
 * (e.g. "f:p:g", "max(15dlu;p)") plus the gap names related_gap, unrelated_gap and lbl_comp_gap;
 * empty items are skipped.
 */
public final class UIUtils {

    private UIUtils() {
    }

    /** A builder on a new panel with an empty form layout. */
    public static DefaultFormBuilder createBuilder() {
        return new DefaultFormBuilder(new FormLayout());
    }

    /** A builder that lays out the given panel with a new, empty form layout. */
    public static DefaultFormBuilder createBuilder(JPanel panel) {
        return new DefaultFormBuilder(new FormLayout(), panel);
    }

    public static void appendColumns(DefaultFormBuilder builder, String specs) {
        for (String item : specs.split(",")) {
            String spec = item.trim();
            if (spec.length() == 0) {
                continue;
            }
            if ("related_gap".equals(spec)) {
                builder.appendColumn(FormFactory.RELATED_GAP_COLSPEC);
            } else if ("unrelated_gap".equals(spec)) {
                builder.appendColumn(FormFactory.UNRELATED_GAP_COLSPEC);
            } else if ("lbl_comp_gap".equals(spec)) {
                builder.appendColumn(FormFactory.LABEL_COMPONENT_GAP_COLSPEC);
            } else {
                builder.appendColumn(ColumnSpec.decode(spec));
            }
        }
    }

    public static void appendRows(DefaultFormBuilder builder, String specs) {
        for (String item : specs.split(",")) {
            String spec = item.trim();
            if (spec.length() == 0) {
                continue;
            }
            if ("related_gap".equals(spec)) {
                builder.appendRow(FormFactory.RELATED_GAP_ROWSPEC);
            } else if ("unrelated_gap".equals(spec)) {
                builder.appendRow(FormFactory.UNRELATED_GAP_ROWSPEC);
            } else if ("lbl_comp_gap".equals(spec)) {
                // rows have no label gap of their own; the related gap is the nearest
                builder.appendRow(FormFactory.RELATED_GAP_ROWSPEC);
            } else {
                builder.appendRow(RowSpec.decode(spec));
            }
        }
    }
}
