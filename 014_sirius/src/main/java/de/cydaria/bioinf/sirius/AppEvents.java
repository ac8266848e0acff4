/*
 * Defines the integer identifiers for application events: lifecycle changes, wizard and dialog
 * requests, analysis runs and view updates. The values are grouped by feature rather than numbered
 * in order, so a new identifier has to be checked against all existing ones; each present value is
 * distinct and 5 is not used.
 */
package de.cydaria.bioinf.sirius;

public final class AppEvents
{
    public final static int APP_CLOSING = 1;
    public final static int APP_CLOSE_REQUESTED = 2;
    public final static int APP_START = 3;


    public final static int SHOW_NEW_INPUT_DIALOG = 4;
    public final static int START_ANALYSIS_RUN = 16;

    public final static int SHOW_NEW_MS2_PROJECT_WIZARD = 18;
    public final static int START_MS2_ANALYSIS_RUN = 19;
    public final static int SHOW_NEW_MS2_ANALYSIS_WIZARD = 20;
    public final static int IMPORT_MS2_DEMO_DATA = 21;

    public final static int SHOW_NEW_POLYMER_PROJECT_WIZARD = 52;
    public final static int START_POLYMER_ANALYSIS_RUN = 53;
    public final static int SHOW_NEW_POLYMER_ANALYSIS_WIZARD = 54;
    public final static int IMPORT_POLYMER_DEMO_DATA = 55;



    public final static int UPDATE_MASS_SPECTRA_LIST = 6;
    public final static int UPDATE_ALGORITHM_RESULTS = 7;
    public final static int SHOW_NEW_ANALYSIS_WIZARD = 8;
    public final static int OPEN_PEAKLIST_DIALOG = 9;
    public final static int SHOW_NEW_PROJECT_WIZARD = 10;
    public final static int RUN_COMPLETED = 11;
    public final static int INPUT_SELECTION_CHANGED = 12;
    public final static int DELETE_TREE_NODE = 13;
    public final static int IMPORT_DEMO_DATA = 14;
    public final static int SHOW_NEW_IMPORT_WIZARD = 15;


    public final static int SHOW_EXPORT_WIZARD = 17;


    /**
     * The algorithm-start identifiers begin at 1000, clear of the lower numbers used by the other
     * events.
     */
    public final static int START_ALGO_SUM_FORMULA_RUN = 1000;
    public final static int START_ALGO_POLYMER_ION_SERIES_RUN = 1001;
}
