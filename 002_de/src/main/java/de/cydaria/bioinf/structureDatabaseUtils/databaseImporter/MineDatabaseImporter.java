/*
 * Loads compound structures for three sources from MINE SDF files placed by hand, writes one
 * reference table per source and runs the shared unknown-structure pipeline over them. Nothing is
 * downloaded; the files go into the MINE directory with names starting KEGG, EcoCyc or YMDB.
 * importTable streams each source's files through a lazy iterator that splits SD records, derives
 * InChI and SMILES, and feeds the bulk copy. Selecting unknowns, standardizing them and iterating
 * the standardized results each build per-source CSV names from the table name. They therefore
 * must run in that order and keep that naming in step.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseProperties;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MineDatabaseImporter extends DatabaseImporter {

    final Path BaseDir;
    /**
     * Every per-source loop below walks this array in the same order, so iterators and reference
     * tables line up by index.
     */
    final Mine[] mines;
    private final Logger Log = LoggerFactory.getLogger(MineDatabaseImporter.class);


    public MineDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase chemicalDatabase) {
        super(workingDir, logToDatabase, chemicalDatabase);
        BaseDir = workingDir.resolve("MINE");
        // Each entry holds the file prefix, which also appears in log messages, the target table
        // name and the data-source flag.
        mines = new Mine[]{
                new Mine("KEGG", "kegg_mine", DatasourceService.Sources.KEGGMINE.flag),
                new Mine("EcoCyc", "ecocyc_mine", DatasourceService.Sources.ECOCYCMINE.flag),
                new Mine("YMDB", "ymdb_mine", DatasourceService.Sources.YMDBMINE.flag)};
    }

    @Override
    public boolean downloadData() throws IOException {
        // Only the directory is created; the SDF files must be supplied as getInstructions
        // describes.
        FileUtils.createDirectory(BaseDir);
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        // Counts directory entries whose names start with any of the three prefixes and asks for
        // at least three of them.
        try (Stream<Path> dirFiles = Files.list(BaseDir)) {
            return dirFiles
                    .filter(f -> f.getFileName().toString().startsWith("KEGG") | f.getFileName().toString().startsWith("EcoCyc") | f.getFileName().toString().startsWith("YMDB"))
                    .count() >= 3;
        } catch (IOException e) {
            Log().error("Error while testing for available data.", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean processData() throws IOException {
        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    @Override
    public boolean importTable() {
        // Stops at the first source that fails. Tables already rebuilt for earlier sources stay in
        // place.
        for (Mine mine : mines) {
            try {
                createMine(mine.name, mine.tableName);
            } catch (IOException | SQLException | InterruptedException e) {
                Log().error("Error importing Mine " + mine.name, e);
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        Path unkownStructuresFile;
        for (Mine mine : mines) {
            // For example the KEGG entry reads and writes kegg_mine_unknown_structures.csv in
            // BaseDir. The first source that fails ends the loop with false.
            unkownStructuresFile = BaseDir.resolve(mine.tableName + "_unknown_structures.csv");
            if (!selectAndSaveUnknownStructuresDefault(knownInchiKeys2D, mine.tableName, "inchi_key", unkownStructuresFile, false, true)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        Path unkownStructuresFile, standardizedStructFile, skippedStructuresFile;
        for (Mine mine : mines) {
            unkownStructuresFile = BaseDir.resolve(mine.tableName + "_unknown_structures.csv");
            standardizedStructFile = BaseDir.resolve(mine.tableName + "_standardized_structures.csv");
            skippedStructuresFile = BaseDir.resolve(mine.tableName + "_skipped_structures.csv");
            // Reads the unknown-structures file that selectAndSaveUnknownStructures wrote and
            // writes a standardized file and a skipped file per source.
            if (!standardizeUnknowns(unkownStructuresFile, standardizedStructFile, skippedStructuresFile, false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        Iterator<StructureTableElementWithID>[] iterators = new Iterator[mines.length];
        for (int i = 0; i < mines.length; i++) {
            Mine mine = mines[i];
            // Reads the standardized file that standardizeUnknowns wrote for the same source.
            Path standardizedStructFile = BaseDir.resolve(mine.tableName + "_standardized_structures.csv");
            iterators[i] = getStandardizedCompoundsNotInPubChemDefault(false, standardizedStructFile);
        }
        return iterators;
    }

    /**
     * Rebuilds one source table in the temporary reference schema from all files whose names start
     * with prefix. The inchi_key_1 column holds up to 14 characters and the full key up to 27.
     * Both indexes are created only after the copy finishes.
     */
    private void createMine(String prefix, String table) throws IOException, SQLException, InterruptedException {
        String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;
        executeStatement("DROP TABLE IF EXISTS %s.%s", schemaRef, table);
        executeStatement("CREATE TABLE %s.%s (inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, sdf varchar, smiles varchar)", schemaRef, table);
        final String insertStatement = String.format("INSERT INTO %s.%s (inchi_key, inchi_key_1, inchi, sdf, smiles) VALUES (?,?,?,?,?)", schemaRef, table);
        // The iterator is lazy, so parsing happens while copyStructureToDatabase pulls rows, and
        // parse errors surface from inside the copy.
        Iterator<TwoDInsertableStructure> structureIterator = structuresFromFiles(prefix);
        copyStructureToDatabase(insertStatement, schemaRef, table, structureIterator, true, true);
        executeStatement("CREATE INDEX ON %s.%s (inchi_key )", schemaRef, table);
        executeStatement("CREATE INDEX ON %s.%s (inchi_key_1)", schemaRef, table);
    }

    /**
     * Returns an iterator that reads each matching file in turn and yields one structure per
     * usable SD record. The list of matching files is fixed when this method is called.
     */
    private Iterator<TwoDInsertableStructure> structuresFromFiles(String prefix) throws IOException {
        final List<Path> files;
        try (Stream<Path> dirFiles = Files.list(BaseDir)) {
            files = dirFiles.filter(f -> f.getFileName().toString().startsWith(prefix)).collect(Collectors.toList());
        }
        // Returning early avoids calling fileIterator.next() and opening a reader when no file
        // matches.
        if (files.size() == 0) return Collections.emptyIterator();
        final Iterator<Path> fileIterator = files.iterator();

        return new Iterator<TwoDInsertableStructure>() {

            // Field initializers run in textual order, so currentPath and reader must be set
            // before structure calls readNextStructure to pre-read the first record.
            Path currentPath = fileIterator.next();
            BufferedReader reader = FileUtils.readerFromZip(currentPath);
            TwoDInsertableStructure structure = readNextStructure();
            int counter = 0;

            @Override
            public boolean hasNext() {
                // The iterator reads one structure ahead. hasNext only checks whether that
                // pre-read value exists.
                return structure != null;
            }

            @Override
            public TwoDInsertableStructure next() {
                // Hands out the pre-read structure and reads the following one at once, so the
                // next hasNext answer is ready.
                TwoDInsertableStructure nextStructure = structure;
                try {
                    structure = readNextStructure();
                } catch (IOException e) {
                    Log().error("IOException while parsing MINE: " + e.getMessage(), e);
                    try {
                        reader.close();
                    } catch (IOException closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw new RuntimeException(e);
                }

                // Progress is logged at every multiple of 10000 structures, counted across all
                // files of the source.
                if (++counter % 10000 == 0)
                    Log().info("imported " + counter + ". current file " + currentPath);
                return nextStructure;
            }

            // Collects lines until a line starting with "$$$$", which ends one SD record and is
            // kept in its text. The record is then parsed into an atom container, an InChI and a
            // SMILES. If any step yields null, or CDK throws, the buffer is reset and reading
            // moves on to the next record. When a file runs out, its reader is closed and the next
            // file is opened by a recursive call. Null is returned only after the last file.
            private TwoDInsertableStructure readNextStructure() throws IOException {
                StringJoiner current = new StringJoiner("\n");
                String line;

                while ((line = reader.readLine()) != null) {
                    current.add(line);
                    if (line.startsWith("$$$$")) {

                        InChI inChI = null;
                        String smiles = null;

                        try {
                            // The text is joined with "\n", which leaves no newline after "$$$$",
                            // so one is appended before parsing and storage.
                            final String sdf = current.toString() + "\n"; // also add \n ending to sdf file
                            final IAtomContainer atomContainer = InChIUtils.getAtomContainer(sdf);
                            if (atomContainer == null) {
                                Log().warn("skipping compound. Atomcontainer null.");
                                current = new StringJoiner("\n");
                                continue;
                            }
                            inChI = InChIUtils.getInchi(atomContainer);
                            if (inChI == null) {
                                Log().warn("skipping compound. inchi null.");
                                current = new StringJoiner("\n");
                                continue;
                            }

                            smiles = InChIUtils.getSmiles(atomContainer);
                            if (smiles == null) {
                                Log().warn("skipping compound. smiles null.");
                                current = new StringJoiner("\n");
                                continue;
                            }

                            return new TwoDInsertableStructure(inChI, sdf, smiles);
                        } catch (CDKException e) {
                            Log().error("Error parsing a structure in " + currentPath);
                            current = new StringJoiner("\n");
                        }
                    }
                }

                // Recursion carries on reading in the next file. Lines after the last "$$$$" of a
                // file are dropped, because current is a local buffer that is rebuilt on each
                // call.
                if (fileIterator.hasNext()) {
                    reader.close();
                    currentPath = fileIterator.next();
                    reader = FileUtils.readerFromZip(currentPath);
                    return readNextStructure();
                }
                // Null signals the end to hasNext.
                reader.close();
                return null;
            }
        };
    }

    @Override
    public String getInstructions() {
        return "Place EcoCyc, KEGG and YMDB mine sdf files into MINE basedir. The 3 files must have the database names (EcoCyc, KEGG and YMDB) as prefix to be parsed";
    }

    @Override
    public String getName() {
        return "Mines";
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        // One reference table per source, matched on its inchi_key column.
        RefTableWithFlag[] tables = new RefTableWithFlag[mines.length];
        for (int i = 0; i < mines.length; i++) {
            Mine mine = mines[i];
            tables[i] = new RefTableWithFlag(mine.tableName, mine.schemaName, mine.flag, "inchi_key", false);
        }
        return tables;
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        RefTableWithFlag[] tables = new RefTableWithFlag[mines.length];
        for (int i = 0; i < mines.length; i++) {
            Mine mine = mines[i];
            // Points at a table named after the source table plus "_standardized_SMILES", matched
            // on mine_inchi_key.
            tables[i] = new RefTableWithFlag(mine.tableName + "_standardized_SMILES", mine.schemaName, mine.flag, "mine_inchi_key", false);
        }
        return tables;
    }

    @Override
    protected Logger Log() {
        return Log;
    }

    /**
     * A structure row for a source table, keyed by the full InChI key passed to the superclass.
     */
    protected class TwoDInsertableStructure extends InsertableStructure {

        private String sdfFile;
        private String smiles;

        public TwoDInsertableStructure(InChI inChI, String sdf, String smiles) {
            super(inChI.key, inChI);
            this.sdfFile = sdf;
            this.smiles = smiles;
        }

        @Override
        public InsertableStructure updateInChI(InChI inChI) {
            return super.updateInChI(inChI);
        }

        @Override
        public String getPrimaryKeyString() {
            return super.getPrimaryKeyString();
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Column order follows the INSERT in createMine: full key, key2D for the 14-character
            // inchi_key_1 column, the in2D InChI string, the SDF text and the SMILES.
            insertStatement.setString(1, inChI.key);
            insertStatement.setString(2, inChI.key2D());
            insertStatement.setString(3, inChI.in2D);
            insertStatement.setString(4, sdfFile);
            insertStatement.setString(5, smiles);
        }
    }

    /**
     * Describes one source. The schema is read from DatabaseProperties when the Mine is
     * constructed, so it is the same temporary reference schema that createMine writes to, as long
     * as that property does not change afterwards.
     */
    private class Mine {
        final String name;
        final String tableName;
        final String schemaName;
        final long flag;

        public Mine(String name, String tableName, long flag) {
            this.name = name;
            this.tableName = tableName;
            this.schemaName = DatabaseProperties.getInstance().SchemaTmpRef;
            this.flag = flag;
        }

        public String getTableNameWithSchema() {
            return schemaName + "." + tableName;
        }
    }

}
