/*
 * Maps KEGG compound ids to PubChem structures through PubChem substance ids. downloadData fetches
 * the KEGG-to-PubChem substance mapping, and processData joins it with the PubChem CID-SID gzip
 * file to write a KEGG-id-to-compound-id file. importTable loads that file into an intermediate
 * table and joins it with the reference pubchem table to fill the kegg table. processData must
 * therefore run before importTable. The CID-SID file path comes from the PubChem importer, whose
 * reference table must already be filled.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseProperties;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;

import gnu.trove.iterator.TObjectLongIterator;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeggDatabaseImporter extends DatabaseImporter {
    //+++++++++++++++++++++++++++++++++++++++++++++
    // required Files
    final String dbName = "Kegg";
    /**
     * Working directory plus "Kegg"; both mapping files live here.
     */
    final Path BaseDir;
    //+++++++++++++++++++++++++++++++++++++++++++++

    private final Path KeggPubChemSIDMapping;
    private final Path KeggPubChemCIDMapping;

    /**
     * Shared with the PubChem importer rather than downloaded here.
     */
    final Path CID_SID_gz;

    private final Logger Log = LoggerFactory.getLogger(KeggDatabaseImporter.class);

    //########################################################
    // initialization
    //########################################################

    public KeggDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database, PubChemDatabaseImporter pubChemDatabaseImporter) {
        super(workingDir, logToDatabase, database);
        BaseDir = workingDir.resolve(dbName);
        KeggPubChemSIDMapping = BaseDir.resolve("keggPubchemSIDMapping.csv");
        KeggPubChemCIDMapping = BaseDir.resolve("keggPubchemCIDMapping.csv");
        CID_SID_gz = pubChemDatabaseImporter.CID_SID_gz;
    }

    //########################################################
    // steps
    //########################################################

    @Override
    public boolean downloadData() throws IOException {

        FileUtils.createDirectory(BaseDir);

        Log().info("Download kegg to pubchem substance mapping from rest");
        // The mapping comes as tab-separated lines pairing a "pubchem:" substance id with a "cpd:"
        // KEGG id.
        FileUtils.download(new URL("http://rest.kegg.jp/conv/compound/pubchem"), KeggPubChemSIDMapping);
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        if (!Files.exists(KeggPubChemSIDMapping)) {
            Log().error("missing " + KeggPubChemSIDMapping);
            return false;
        }
        if (!Files.exists(CID_SID_gz)) {
            Log().error("missing " + CID_SID_gz);
            return false;
        }

        String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;

        try {
            if (!existsWitMinNumberOfRows(schemaRef, "pubchem", 1)) {
                Log().error("missing " + schemaRef + ".pubchem");
                return false;
            }
        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error testing preconditions for " + dbName, e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean processData() throws IOException {

        // In the Trove map, -1 is the reserved no-entry key; get returns null for an absent
        // substance id.
        TLongObjectHashMap<String> substIdToKeggId = new TLongObjectHashMap<>(10000, 0.75f, -1);
        final List<String> lines = Files.readAllLines(KeggPubChemSIDMapping);
        for (String line : lines) {
            String[] row = line.split("\t");
            // Any line without the expected prefixes aborts the whole step, e.g.
            // "pubchem:100\tcpd:C00002" is accepted and yields 100 -> "C00002".
            if (row[0].startsWith("pubchem:") && row[1].startsWith("cpd:")) {
                long substID = Long.parseLong(row[0].replace("pubchem:", ""));
                // Zero is rejected as a substance id; a repeated substance id overwrites the
                // earlier KEGG id.
                if (substID == 0) {
                    Log().error("substID no id in line: " + line);
                    return false;
                }
                String keggID = row[1].replace("cpd:", "");
                substIdToKeggId.put(substID, keggID);
            } else {
                Log().error("ids in csv have changed");
                return false;
            }
        }

        Log().info("map substance to compound id");
        // -1 is returned by this map for absent keys; containsKey is used below to detect repeats.
        TObjectLongHashMap<String> keggToCompoundID = new TObjectLongHashMap<>(10000, 0.75f, -1);
        final Iterator<String> lineIterator = FileUtils.streamLinesFromGzip(CID_SID_gz).iterator();
        int idx = 0;
        while (lineIterator.hasNext()) {
            ++idx;
            String line = lineIterator.next();
            // Progress is logged once every million lines of the large gzip file.
            if (idx % 1000000 == 0) {
                Log().info("parsing line number " + idx);
            }
            String[] row = line.split("\t");
            int type = Integer.parseInt(row[2]);
            // Columns are cid, sid and type; only rows of type 1 are used, all other rows are
            // skipped.
            if (type != 1) continue;
            int cid = Integer.parseInt(row[0]);
            if (cid == 0) {
                Log().error("cid no id, line " + idx);
                return false;
            }
            long sid = Long.parseLong(row[1]);
            if (sid == 0) {
                Log().error("sid no id, line " + idx);
                return false;
            }
            String keggID = substIdToKeggId.get(sid);
            if (keggID != null) {
                // A KEGG id reached from two type-1 rows is treated as ambiguous and stops
                // processing with false, so every written KEGG id has exactly one compound id.
                if (keggToCompoundID.containsKey(keggID)) {
                    Log().error("cid ambiguous: for keggID " + keggID);
                    return false;
                }
                keggToCompoundID.put(keggID, cid);
            }
        }

        Log().info("keggToCompoundID size " + keggToCompoundID.size());
        BufferedWriter writer = Files.newBufferedWriter(KeggPubChemCIDMapping);
        TObjectLongIterator<String> objectIntIterator = keggToCompoundID.iterator();
        // The first pair is written before the loop so that newLine only goes between entries,
        // leaving no trailing newline; entries follow the map's hash order.
        if (objectIntIterator.hasNext()) {
            objectIntIterator.advance();
            String keggID = objectIntIterator.key();
            long cid = objectIntIterator.value();
            writer.write(keggID + "\t" + cid);
            while (objectIntIterator.hasNext()) {
                objectIntIterator.advance();
                writer.newLine();
                keggID = objectIntIterator.key();
                cid = objectIntIterator.value();
                writer.write(keggID + "\t" + cid);
            }
        }
        writer.close();

        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    @Override
    public boolean importTable() throws IOException {
        List<IdToId> keggToCompoundID = new ArrayList<>();
        try (Stream<String> lineStream = Files.lines(KeggPubChemCIDMapping)) {
            lineStream.forEach(line -> {
                String[] row = line.split("\t");
                String keggID = row[0];
                // Reads back the tab-separated pairs written by processData; the compound id is
                // parsed as int.
                int cid = Integer.parseInt(row[1]);
                keggToCompoundID.add(new IdToId(keggID, cid));
            });
        }

        Log().info("create Kegg");
        try {
            //create intermediate table, map to pubchem
            String schemaPubchemTmp = DatabaseProperties.getInstance().SchemaTmpPubChem;
            // Intermediate table in the PubChem temp schema, recreated each run, keyed by KEGG id
            // and indexed on the compound id for the join below.
            executeStatement("DROP TABLE IF EXISTS %s.kegg_to_pubchem", schemaPubchemTmp);
            executeStatement("CREATE TABLE %s.kegg_to_pubchem (kegg_id varchar PRIMARY KEY, pubchem_compound_id int)", schemaPubchemTmp);
            String insertStatement = String.format("INSERT INTO %s.kegg_to_pubchem (kegg_id, pubchem_compound_id) VALUES (?,?)", schemaPubchemTmp);
            copyToDatabase(insertStatement, schemaPubchemTmp, "kegg_to_pubchem", keggToCompoundID);
            executeStatement("CREATE INDEX ON %s.kegg_to_pubchem (pubchem_compound_id)", schemaPubchemTmp);

            //create kegg table, join with pubchem table
            String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;
            executeStatement("DROP TABLE IF EXISTS %s.kegg", schemaRef);
            executeStatement("CREATE TABLE %s.kegg (kegg_id varchar PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)", schemaRef);
            // Inner join: KEGG ids whose compound id is missing from the reference pubchem table
            // get no row in kegg.
            executeStatement("INSERT INTO %s.kegg (kegg_id, inchi_key, inchi_key_1, inchi, smiles) SELECT k.kegg_id, p.inchi_key, p.inchi_key_1, p.inchi, p.smiles FROM %s.kegg_to_pubchem as k JOIN %s.pubchem as p ON (k.pubchem_compound_id=p.compound_id)",
                    schemaRef, schemaPubchemTmp, schemaRef);
            executeStatement("CREATE INDEX ON %s.kegg (inchi_key_1)", schemaRef);

            // Records the resulting row count in the database log.
            writeTableSizeToDatabaseLog(schemaRef, "kegg");
        } catch (InterruptedException e) {
            Log().error("Error importing " + dbName + ".", e);
            e.printStackTrace();
            return false;
        } catch (SQLException e) {
            Log().error("Error importing " + dbName + ".", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        // Every kegg row comes from the pubchem table, so there are no unknown structures to
        // select; the step only reports success.
        return true;
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return true;
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException{
        // For the same reason no compounds outside PubChem exist, and an empty iterator is
        // returned in a one-element array.
        return new Iterator[]{Collections.emptyIterator()};
    }

    //########################################################
    // information for a user
    //########################################################

    @Override
    public String getInstructions() {
        return null;
    }

    //########################################################
    // InsertableStructure, table config and logging
    //########################################################

    @Override
    public String getName() {
        return dbName;
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        RefTableWithFlag keggTable = new RefTableWithFlag("kegg", DatabaseProperties.getInstance().SchemaTmpRef, DatasourceService.Sources.KEGG.flag, "kegg_id", false);
        return new RefTableWithFlag[]{keggTable};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        RefTableWithFlag table = new RefTableWithFlag("kegg_standardized_SMILES",
                DatabaseProperties.getInstance().SchemaTmpRef, DatasourceService.Sources.KEGG.flag, "kegg_id", false);
        return new RefTableWithFlag[]{table};
    }

    @Override
    protected Logger Log() {
        return Log;
    }
}
