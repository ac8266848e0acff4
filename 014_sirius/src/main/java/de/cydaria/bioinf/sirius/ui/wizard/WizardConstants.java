/*
 * Collects the string keys under which wizard pages write and read values in the shared wizard
 * data map, together with the fixed values some keys may take, wizard titles and one message text.
 * Only the string value counts at run time, so a key must match wherever it is written and read.
 * RunImport, for example, stores its peaks under the literal "peaks" rather than PEAKS_PROPERTY,
 * so changing that value would separate the two. Key values follow no single style: some are
 * camelCase, some snake_case, and several differ from their constant names.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

/**
 * This interface contains constants used by the wizard implementations
 * Constants may also be used in other places (ex. UI components) to enable a certain transparency.
 * <p/>
 * Naming conventions:
 * - all uppercased (this is a final variable)
 * - underscores for new terms
 * - Words should preferable be taken from the actual (displayed) UI names but omitting blanks for readability purpose
 * - PROPERTY key constants are together with their VALUES (where possible)
 *
 */
public interface WizardConstants {

    // constants for parsing the compound data
    public static final String PEAKS_PROPERTY = "peaks";
    /**
     * Each value is the literal map key; the constant name only helps find it, so renaming a
     * constant is harmless while changing its value is not.
     */
    public static final String COMPOUNDS_PARSER_REPORT_PROPERTY = "compoundsParserReport";
    public static final String COMPOUNDS_PROPERTY = "compounds";
    public static final String VALIDATED_COMPOUNDS_PROPERTY = "validatedCompounds";
    public static final String MODIFICATIONS_PROPERTY = "modifications";

    public static final String MASS_ERROR_PROPERTY = "massError";
    public static final String MASS_ERROR_UNITS_PROPERTY = "massErrorUnits";
    public static final String ABUNDANCE_ERROR_PROPERTY = "abundanceError";
    public static final String IONIZATION_MODE_PROPERTY = "ionizationMode";

    /**
     * A message text rather than a map key.
     */
    public static final String READ_ONLY_PARAMETER = "This parameter is read only!";

    public static final String DECOMPOSITION_BLOWUP_PROPERTY = "decompositionBlowup";

    /**
     * The name has no _PROPERTY suffix, but the value is a plain string like the keys around it.
     */
    public static final String PEAK_SHIFT_TOLERANCE = "peakShiftTolerance";

    // constants for alphabet
    public static final String ALPHABET_ELEMENTS_PROPERTY = "alphabet";
    /**
     * The values "min" and "max" are short and generic, so any other page writing "min" or "max"
     * into the same wizard data would replace them; the endgroup alphabet bounds below use
     * prefixed keys instead.
     */
    public static final String ALPHABET_MIN_PROPERTY = "min";
    public static final String ALPHABET_MAX_PROPERTY = "max";

    // constants for endgroups
    public static final String ENDGROUP_ALPHABET_ELEMENTS_PROPERTY = "endgroupAlphabet";
    public static final String ENDGROUP_ALPHABET_MIN_PROPERTY = "endgroupAlphabetMin";
    public static final String ENDGROUP_ALPHABET_MAX_PROPERTY = "endgroupAlphabetMax";

    public static final String IS_MODIFICATIONS_KNOWN_PROPERTY = "isModificationsKnown";
    public static final String KNOWN_MODIFICATIONS_PROPERTY = "knownModifications";

    /**
     * The values do not match the constant names: the choices are stored as
     * "setMassSpectrometerSettingsDefault" and "setAlgorithmSettingsDefault".
     */
    public static final String DONT_ASK_AGAIN_MASS_SPECTROMETER_SETTINGS_PROPERTY = "setMassSpectrometerSettingsDefault";
    public static final String DONT_ASK_AGAIN_ALGORITHM_SETTINGS_PROPERTY = "setAlgorithmSettingsDefault";
    public static final String RUN_ANALYSIS_IMMEDIATELY_AFTER_FINISH_PROPERTY = "runAnalysisImmediately";

    public static final String PROJECT_NAME = "projectName";

    // wizard titles
    public static final String NEW_PROJECT_WIZARD_TITLE = "Create New Project";
    /**
     * Titles shown on the wizard windows; WorkspaceWizard passes SET_WORKSPACE_DIRECTORY_TITLE to
     * WizardPage.createWizard.
     */
    public static final String NEW_ANALYSIS_WIZARD_TITLE = "Create New Analysis";
    public static final String IMPORT_DATA_TITLE = "Import Data";
    public static final String EXPORT_DATA_TITLE = "Export Data";
    public static final String SET_WORKSPACE_DIRECTORY_TITLE = "Set Workspace Directory";


    public static final String MASS_PRECISION_AT_FULL_INTENSITY_PROPERTY = "massPrecisionAtFullIntensity";
    public static final String MASS_PRECISION_AT_MIN_INTENSITY_PROPERTY = "massPrecisionAtMinIntensity";
    public static final String ABUNDANCE_PRECISION_AT_FULL_INTENSITY_PROPERTY = "abundancePrecisionAtFullIntensity";
    public static final String ABUNDANCE_PRECISION_AT_MIN_INTENSITY_PROPERTY = "abundancePrecisionAtMinIntensity";
    public static final String ABUNDANCE_CORRECTION_PROPERTY = "abundanceCorrection";

    /**
     * A key kept together with its three values, as the naming rules above ask; the entry under
     * "intensity_property" is meant to be one of "raw", "relative" or "unchanged".
     */
    public static final String INTENSITY_PROPERTY = "intensity_property";
    public static final String INTENSITY_PROPERTY_RAW = "raw";
    public static final String INTENSITY_PROPERTY_RELATIVE = "relative";
    public static final String INTENSITY_PROPERTY_UNCHANGED = "unchanged";

    // mass parameter
    public static final String DEVIATION_PROPERTY = "deviation";
    public static final String MASS_DEVIATION_PROPERTY = "mass_deviation";
    public static final String MERGE_PROPERTY = "merge_distance";


    // search
    public static final String SEARCH_PROPERTY = "search_property";
    /**
     * The stored values are the readable option names themselves, such as "Greedy Heuristic", not
     * short codes, so their exact spelling matters.
     */
    public static final String SEARCH_PROPERTY_EXACT = "Exact Algorithm";
    public static final String SEARCH_PROPERTY_GREEDY = "Greedy Heuristic";
    public static final String SEARCH_PROPERTY_TOPDOWN = "Top/Down Heuristic";

    // additional parameter
    public static final String COMB_NEUTRAL_LOSSES_PROPERTY = "comb_neutral_losses";

    /**
     * Each distribution has a main key plus mean and spread keys; the DBE spread key ends in
     * "_std" while both ratio keys end in "_stddev", so values have to be copied and cannot be
     * built from a pattern.
     */
    public static final String HC_RATIO_PROPERTY = "hc_ratio";
    public static final String HC_RATIO_PROPERTY_MEAN = "hc_ratio_mean";
    public static final String HC_RATIO_PROPERTY_STD = "hc_ratio_stddev";

    public static final String HETERO_RATIO_PROPERTY = "hetero_ratio";
    public static final String HETERO_RATIO_PROPERTY_MEAN = "hetero_ratio_mean";
    public static final String HETERO_RATIO_PROPERTY_STD = "hetero_ratio_stddev";

    public static final String DBE_DISTRIBUTION_PROPERTY = "dbe_distribution";
    public static final String DBE_DISTRIBUTION_PROPERTY_MEAN = "dbe_distribution_mean";
    public static final String DBE_DISTRIBUTION_PROPERTY_STD = "dbe_distribution_std";

    public static final String ISOTOPES_PROPERTY = "isotopes";
    /**
     * TIC_PROPERTY and CE_PROPERTY are stored under the spelled-out names "total_ion_current" and
     * "collision_energy".
     */
    public static final String TIC_PROPERTY = "total_ion_current";
    public static final String CE_PROPERTY = "collision_energy";

    public static final String LIST_NEUTRAL_LOSSES = "list_of_neutral_losses";
    public static final String FOCUSED_MASS_PROPERTY = "focused_mass";
}
