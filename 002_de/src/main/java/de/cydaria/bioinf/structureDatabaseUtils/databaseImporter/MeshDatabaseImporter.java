/*
 * Builds a table of Mesh terms from two text dumps. downloadData fetches a descriptor file and a
 * concept-record file, both named after the current year, into a Mesh subdirectory. processData
 * parses both files into one map keyed by unique ID, then recreates mesh_terms in the temporary
 * schema and bulk-copies the map into it. One line-based parser reads both files and differs only
 * in the key prefixes it looks for. The structure-related steps of the importer contract return
 * fixed values here, so this importer yields a lookup table and no compounds.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseProperties;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeshDatabaseImporter extends DatabaseImporter {

    /**
     * All paths are fixed at construction under workingDir/Mesh, so downloadData,
     * isAllInputDataAvailable and processData always agree on where the files are.
     */
    final Path BaseDir;
    final Path Mesh_Descriptors_file;
    final Path Mesh_ConceptRecord_file;

    private final Logger Log = LoggerFactory.getLogger(MeshDatabaseImporter.class);

    public MeshDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase chemicalDatabase) {
        super(workingDir, logToDatabase, chemicalDatabase);
        BaseDir = workingDir.resolve("Mesh");
        Mesh_Descriptors_file = BaseDir.resolve("mesh_descriptors.txt");
        Mesh_ConceptRecord_file = BaseDir.resolve("mesh_conceptRecords.txt");
    }

    @Override
    public boolean downloadData() throws IOException {
        FileUtils.createDirectory(BaseDir);

        // The year is the four-digit current year from the system clock, so the remote file names
        // requested change each calendar year. The d-file is saved as the descriptors file and the
        // c-file as the concept records.
        Date date = new Date();
        SimpleDateFormat yearDF = new SimpleDateFormat("yyyy");
        String year = yearDF.format(date);

        FileUtils.download(new URL(String.format("ftp://nlmpubs.nlm.nih.gov/online/mesh/MESH_FILES/asciimesh/d%s.bin", year)), Mesh_Descriptors_file);
        FileUtils.download(new URL(String.format("ftp://nlmpubs.nlm.nih.gov/online/mesh/MESH_FILES/asciimesh/c%s.bin", year)), Mesh_ConceptRecord_file);
        logToDatabase.addMessageAndSend("Downloaded Mesh Terms.");
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        // Only existence is checked, so an empty or partial download still counts as available.
        return Files.exists(Mesh_Descriptors_file) && Files.exists(Mesh_ConceptRecord_file);
    }

    @Override
    public boolean processData() throws IOException {
        Log().info("create Mesh");
        // Both reads share this map, so a unique ID that turns up in both files makes the second
        // read throw.
        Map<String, MeshTerm> uiToMeshTerm = new HashMap<>();

        // Descriptor records use MH and MS lines for name and description, concept records use NM
        // and NO, and both end a record with a UI line. The trailing space makes startsWith match
        // only that key, not a longer key that begins with the same letters.
        readMeshTerms(Mesh_Descriptors_file, uiToMeshTerm, "MH ", "MS ", "UI ");
        readMeshTerms(Mesh_ConceptRecord_file, uiToMeshTerm, "NM ", "NO ", "UI ");

        // Only SQL and interruption failures become false here; an IOException or RuntimeException
        // from parsing above propagates to the caller before any table is touched.
        try {
            String tmpSchema = DatabaseProperties.getInstance().SchemaTmp;
            // Dropping first makes the step repeatable. The name index is created only after the
            // bulk copy, so rows go in without index upkeep.
            executeStatement(String.format("DROP TABLE IF EXISTS %s.mesh_terms", tmpSchema));
            executeStatement(String.format("CREATE TABLE %s.mesh_terms (unique_id varchar PRIMARY KEY, name varchar NOT NULL, description text)", tmpSchema));
            String insertMesh = String.format("INSERT INTO %s.mesh_terms (unique_id, name, description) VALUES (?,?,?)", tmpSchema);
            copyToDatabase(insertMesh, tmpSchema, "mesh_terms", uiToMeshTerm.values());
            executeStatement(String.format("CREATE INDEX ON %s.mesh_terms (name)", tmpSchema));

            final int rowCount = getNumberOfRows(tmpSchema, "mesh_terms");
            logToDatabase.addMessageAndSend(String.format("completed table %s.mesh_terms. number of rows: %d", tmpSchema, rowCount));
            return true;

        } catch (InterruptedException e) {
            Log().error("Error importing Mesh terms.", e);
            e.printStackTrace();
            return false;
        } catch (SQLException e) {
            Log().error("Error importing Mesh terms.", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    /**
     * Treats the file as records in which name and description lines come before the UI line that
     * closes the record. Each value is the text after the first " = ", trimmed, so "MH = Aspirin"
     * gives "Aspirin". At the UI line a MeshTerm is built from the held values, stored under its
     * UI, and the holders are cleared. A repeated UI, or a *NEWRECORD line reached while any
     * holder is still set, throws IOException. A record with no name line makes the MeshTerm
     * constructor throw.
     */
    private void readMeshTerms(Path input, Map<String, MeshTerm> uiToMeshTerm, String nameKey, String descriptionKey, String uiKey) throws IOException {

        try (BufferedReader reader = Files.newBufferedReader(input)) {
        String line = reader.readLine();

        int idx = 0; // current line index
        String name = null;
        String description = null;
        String ui = null;
        int nilDescriptionCounter = 0;

        while ( (line = reader.readLine()) != null) {
            idx++;

            if (line.startsWith(nameKey)) {
                name = line.split(" = ")[1].trim();
            } else if (line.startsWith(descriptionKey)) {
                description = line.split(" = ")[1].trim();
            } else if (line.startsWith(uiKey)) {
                ui = line.split(" = ")[1].trim();

                // Counted before construction because the constructor turns a null description
                // into an empty string, after which the gap can no longer be seen.
                if (description == null) nilDescriptionCounter++;

                MeshTerm descriptor = new MeshTerm(ui, name, description);
                if (uiToMeshTerm.containsKey(ui)) {
                    throw new IOException("mesh term already contained. ui is " + ui);
                }
                uiToMeshTerm.put(ui, descriptor);

                // Clearing is needed so one record's values cannot carry into the next. The
                // *NEWRECORD check below depends on all three being null between records.
                ui = null;
                description = null;
                name = null;
            } else if (line.startsWith("*NEWRECORD") && (ui != null || name != null || description != null)){
                throw new IOException("missed something before line: " + String.valueOf(idx));
            }

        }

        // This is the size of the shared map, so on the second file it also includes the terms
        // stored by the first.
        int usedDescriptionCounter = uiToMeshTerm.size();

        if (nilDescriptionCounter > 0) Log().warn(nilDescriptionCounter + " missing descriptions in " + input);
        Log().info("Used " + usedDescriptionCounter + " mesh terms from " + input);
        }
    }

    @Override
    public boolean importTable() {
        return true;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        return true;
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return true;
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        // Returns one empty iterator rather than an empty array, so callers that loop over the
        // array see a single source with no entries.
        return new Iterator[]{Collections.emptyIterator()};
    }

    @Override
    public String getInstructions() {
        return null;
    }

    @Override
    public String getName() {
        return "Mesh";
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        return new RefTableWithFlag[]{};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        return new RefTableWithFlag[]{};
    }

    /**
     * One row of mesh_terms, keyed by ui. ui and name are required and are checked right after
     * assignment, so a record missing either aborts the whole read with a RuntimeException. A
     * missing description is stored as an empty string.
     */
    private class MeshTerm implements InsertableObject {

        private String ui;
        private String name;
        private String description;

        public MeshTerm(String ui, String name, String description) {
            this.ui = ui;
            this.name = name;
            this.description = description == null ? "" : description;

            if (ui == null) throw new RuntimeException("MeshTerm ui is null");
            if (name == null) throw new RuntimeException("MeshTerm name is null for ui " + ui);
        }

        @Override
        public String getPrimaryKeyString() {
            return ui;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Parameter order follows the column list of the INSERT built in processData:
            // unique_id, name, description.
            insertStatement.setString(1, ui);
            insertStatement.setString(2, name);
            insertStatement.setString(3, description);
        }
    }

    @Override
    protected Logger Log() {
        return Log;
    }
}
