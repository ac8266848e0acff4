/*
 * Declares the command-line options of the structure database importer for the JewelCli parser,
 * which builds an implementation of this interface from the arguments. Each boolean method reports
 * whether its flag was given, so a run can switch on any combination of steps. workingDir and
 * disable carry values instead of flags.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import com.lexicalscope.jewel.cli.Option;

import java.util.List;

public interface ImporterOptions {

    @Option(longName = "instructions", description = "list instructions.")
    public boolean isInstructions();

    @Option(longName = "list", description = "list importers.")
    public boolean isListImporters();

    @Option(longName = "init", description = "init database schemas.")
    public boolean isInit();


    /**
     * The step flags are independent booleans; this interface imposes no order or dependency among
     * them, so combining and sequencing them is left to whatever reads the options.
     */
    @Option(longName = "download", description = "download data.")
    public boolean isDownload();

    @Option(longName = "extract-data", description = "extract compressed data if necessary.")
    public boolean isExtractData();

    @Option(longName = "process-data", description = "process data if necessary.")
    public boolean isProcessData();

    @Option(longName = "select-unknowns", description = "find structures whose 2D structure is not contained in PubChem.")
    public boolean isSelectUnknowns();

    @Option(longName = "standardize-unknowns", description = "standardize structures using PubChem API. retrieving SMILES.")
    public boolean isStandardizeUnknowns();

    @Option(longName = "import", description = "import table into database (but not structures-,formula-,fingerprints-table).")
    public boolean isImport();

    @Option(longName = "test", description = "simple test on created reference tables")
    public boolean isTest();

    @Option(longName = "create-structures-table", description = "create structures table from PubChem ref table.")
    public boolean isCreateStructuresTable();

    @Option(longName = "add-structures", description = "add structures from reference tables to structure table.")
    public boolean isAddStructures();

    @Option(longName = "update-flags", description = "update information on structures from reference tables (flags, charges..).")
    public boolean isUpdateStructures();

    @Option(longName = "update-old-bioflags", description = "add old bio flags to new structures table.")
    public boolean isUpdateOldBioFlags();

    @Option(longName = "add-names", description = "add names to structures table. Select the best, human readable name.")
    public boolean isAddBestNames();

    @Option(longName = "create-formulas-table", description = "create formula table from structures.")
    public boolean isCreateFormulasTable();

    @Option(longName = "create-indices", description = "creates additional indices on structures table (on formulas and flags)")
    public boolean isCreateIndicesOnStructuresTable();

    /**
     * Only the option descriptions tie list-final to move-final; nothing in this interface
     * enforces running one before the other.
     */
    @Option(longName = "list-final", description = "list the tables which will be moved and removed. This command has to be executed before moving final tables.")
    public boolean isListFinal();

    @Option(longName = "move-final", description = "move final tables. REMOVES OLD ONES!")
    public boolean isMoveFinal();

    /**
     * The path comes back as a plain String, and no check that it exists or is writable happens
     * here.
     */
    @Option(longName = "working-dir", description = "path to working directory where temp data is saved")
    public String workingDir();

    /**
     * defaultToNull makes this return null rather than an empty list when --disable is absent, so
     * callers must null-check before iterating.
     */
    @Option(longName = "disable", description = "list of importers to disable", defaultToNull = true)
    public List<String> disable();


    /**
     * helpRequest marks -h and --help as a request for usage text rather than an ordinary flag.
     */
    @Option(shortName = "h", longName = "help", helpRequest = true)
    public boolean isHelp();


}
