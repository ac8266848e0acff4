package de.cydaria.bioinf.commons.ui;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list that lays its items out in one row, wrapping when there is no room.
 */
public class HorizontalList extends JList {

    private static final long serialVersionUID = 1L;

    public HorizontalList(ListModel model) {
        super(model);
        setLayoutOrientation(HORIZONTAL_WRAP);
        setVisibleRowCount(1);
    }
}
