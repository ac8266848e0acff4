/*
 * Builds a local copy of PubChem compound data and loads it into database tables. downloadData
 * fetches the dumps, extract unpacks two of them, processData condenses the TOC annotation
 * exports, the patent and MeSH lists and the full SDF dump into plain text files, and importTable
 * loads those files into tables and views. Each step reads files written by the steps before it,
 * so they must run in that order. Inside processData, several CompoundInfoReader threads parse SDF
 * files and pass PubChemCompound records through one bounded queue to a single CompoundInfoWriter,
 * which writes the tab-separated extracted-info file. That file, with its fixed header, is read
 * back later by the static and instance readers to build InChIKey-keyed maps, compound sets and
 * the structure table.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.Compound;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.IntStringBool;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.LowMemSmiles;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.exceptions.SQLRuntimeException;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubChemDatabaseImporter extends DatabaseImporter {
    /**
     * Every path is fixed in the constructor, under the PubChem folder of the working directory.
     * Names ending in _gz are compressed downloads; several other files are plain outputs that
     * extract and processData write for importTable to read.
     */
    final Path BaseDir;
    final Path CID_Patent_gz;
    final Path CIDs_withPatent_file;
    final Path CID_MeSH_file;
    final Path CIDs_withMesh_file;
    final Path Mesh_Pharm_file;
    final Path CID_PMID_gz;
    final Path CID_PMID_file;
    final Path CID_SID_gz;
    final Path CID_Synonym_gz;
    final Path CID_Synonym_file;
    final Path CID_InChI_gz;
    final Path CID_InChI_file;
    final Path TOC_Dir;
    final Path Annotated_CIDs_file;
    final Path Source_Names;
    final Path SID_Map_gz;
    final Path CID_CURRENT_FULL_dir;
    final Path CID_CURRENT_FULL_extracted_info;
    final Path CID_Parent_gz;

    /**
     * This is the total thread budget for processData: one thread goes to the writer and the rest,
     * at least one, parse SDF files.
     */
    private final int numberOfThreads;
    private final Logger Log = LoggerFactory.getLogger(PubChemDatabaseImporter.class);

    public PubChemDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database, int numberOfThreads) {
        super(workingDir, logToDatabase, database);
        BaseDir = workingDir.resolve("PubChem");
        CID_Patent_gz = BaseDir.resolve("CID-Patent.gz");
        CIDs_withPatent_file = BaseDir.resolve("CIDs-WithPatent.txt");
        CID_MeSH_file = BaseDir.resolve("CID-MeSH");
        CIDs_withMesh_file = BaseDir.resolve("CIDs-WithMesh.txt");
        Mesh_Pharm_file = BaseDir.resolve("MeSH-Pharm");
        CID_PMID_gz = BaseDir.resolve("CID-PMID.gz");
        CID_PMID_file = BaseDir.resolve("CID-PMID.txt");
        CID_SID_gz = BaseDir.resolve("CID-SID.gz");
        CID_Synonym_gz = BaseDir.resolve("CID-Synonym-filtered.gz");
        CID_Synonym_file = BaseDir.resolve("CID-Synonym-filtered.csv");
        CID_InChI_gz = BaseDir.resolve("CID-InChI-Key.gz");
        CID_InChI_file = BaseDir.resolve("CID-InChI-Key.csv");
        Source_Names = BaseDir.resolve("Source-Names.csv");
        SID_Map_gz = BaseDir.resolve("SID-Map.gz");
        CID_CURRENT_FULL_dir = BaseDir.resolve("CID-Current-Full");
        CID_CURRENT_FULL_extracted_info = BaseDir.resolve("CID-Current-Full-extracted-info.csv");
        CID_Parent_gz = BaseDir.resolve("CID-Parent.gz");

        TOC_Dir = BaseDir.resolve("TOC");
        Annotated_CIDs_file = TOC_Dir.resolve("annotatedCIDs.txt");

        this.numberOfThreads = numberOfThreads;
    }

    @Override
    public boolean downloadData() throws IOException {
        // The target folders are created first because every download below writes straight into
        // them.
        FileUtils.createDirectory(BaseDir);
        FileUtils.createDirectory(TOC_Dir);
        FileUtils.createDirectory(CID_CURRENT_FULL_dir);

        String base = "ftp://ftp.ncbi.nlm.nih.gov/pubchem/Compound/Extras/";
        FileUtils.download(new URL(base + "CID-MeSH"), CID_MeSH_file);
        FileUtils.download(new URL(base + "CID-Patent.gz"), CID_Patent_gz);
        FileUtils.download(new URL(base + "CID-InChI-Key.gz"), CID_InChI_gz);
        FileUtils.download(new URL(base + "MeSH-Pharm"), Mesh_Pharm_file);
        FileUtils.download(new URL(base + "CID-PMID.gz"), CID_PMID_gz);
        FileUtils.download(new URL(base + "CID-SID.gz"), CID_SID_gz);
        FileUtils.download(new URL(base + "CID-Synonym-filtered.gz"), CID_Synonym_gz);
        FileUtils.download(new URL(base + "CID-Parent.gz"), CID_Parent_gz);

        base = "ftp://ftp.ncbi.nlm.nih.gov/pubchem/Substance/Extras/";
        FileUtils.download(new URL(base + "Source-Names"), Source_Names);
        FileUtils.download(new URL(base + "SID-Map.gz"), SID_Map_gz);

        URL url = new URL("ftp://ftp.ncbi.nlm.nih.gov");
        Path ftpDir = Paths.get("pubchem/Compound/CURRENT-Full/SDF/");
        // Only entries ending in .sdf.gz are fetched from the full compound SDF folder.
        // processData later turns every entry it lists in CID_CURRENT_FULL_dir into one reader
        // task, so that folder is expected to hold just these files.
        FileUtils.downloadFilesFromFTPDir(url, "anonymous", "", ftpDir, (d, f) -> f.endsWith(".sdf.gz"), CID_CURRENT_FULL_dir, false);

        logToDatabase.addMessageAndSend("downloaded PubChem without TOC annotations");
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        // Only the InChI-key and PMID dumps are unpacked. importTable reads CID_PMID_file as plain
        // text, so extract has to run before importTable. The patent, parent and synonym dumps are
        // streamed straight from their gz files.
        FileUtils.decompressGzipFile(CID_InChI_gz, CID_InChI_file);
        FileUtils.decompressGzipFile(CID_PMID_gz, CID_PMID_file);
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        return true;
    }

    @Override
    public boolean processData() throws IOException {
        // TOC parsing runs first. If it fails, processData returns false before any of the other
        // outputs are written.
        if (!parseTOCFiles()) return false;


        // Only the first whitespace-separated token of each line is kept. The set removes repeats
        // and the numeric sort makes the output ascending, so lines starting 9, 10, 9 produce the
        // file 9 then 10. Because each CID is unique, the hasPatent primary key in importTable
        // holds.
        TIntHashSet idSet = new TIntHashSet();
        FileUtils.streamLinesFromGzip(CID_Patent_gz).forEach(line -> idSet.add(Integer.parseInt(line.split("\\s")[0])));
        int[] idArray = idSet.toArray();
        Arrays.sort(idArray);
        BufferedWriter writer = Files.newBufferedWriter(CIDs_withPatent_file);
        for (int i = 0; i < idArray.length; i++) {
            int id = idArray[i];
            writer.write(String.valueOf(id));
            writer.newLine();
        }
        writer.close();


        // The MeSH CIDs are deduplicated and sorted as strings, so the order is lexicographic: 10
        // comes before 9 here, unlike the numerically sorted patent file.
        List<String> uniqueCidsWithMesh = Files.readAllLines(CID_MeSH_file).stream().map(line -> line.split("\\s")[0]).distinct().sorted().collect(Collectors.toList());
        Files.write(CIDs_withMesh_file, uniqueCidsWithMesh);

        // The no-entry key and value are both -1, so get() on a CID with no row returns -1. The
        // readers' test parenCID > 0 treats that as "no different parent".
        TIntIntHashMap cidToDifferentParentCid = new TIntIntHashMap(10000, 0.75f, -1, -1);

        // These are CIDs whose parent row names the CID itself. They are kept apart from the map
        // so a reader can set parentCID to the CID without storing a map entry for each one.
        TIntHashSet cidIsOwnParent = new TIntHashSet();


        Iterator<String> lineIterator = FileUtils.streamLinesFromGzip(CID_Parent_gz).iterator();
        while (lineIterator.hasNext()) {
            String[] s = lineIterator.next().split("\t");
            int cid1 = Integer.parseInt(s[0]);
            int cid2 = Integer.parseInt(s[1]);
            if (cid1 == cid2) {
                cidIsOwnParent.add(cid1);
            } else {
                // When a CID has several different parents, the first row wins and later rows only
                // log a warning: rows 5→7 then 5→8 leave 5 mapped to 7. A CID listed both as its
                // own parent and with another parent counts as its own parent, because the readers
                // check the set first.
                if (cidToDifferentParentCid.containsKey(cid1)) {
                    Log().warn("CID has multiple parents: " + cid1);
                    continue;
                }
                cidToDifferentParentCid.put(cid1, cid2);
            }
        }


        // Capacity 1000 gives backpressure: a reader blocks in put while the queue is full, so
        // memory stays bounded when writing is slower than parsing.
        BlockingQueue<PubChemCompound> queue = new ArrayBlockingQueue<>(1000);
        writer = Files.newBufferedWriter(CID_CURRENT_FULL_extracted_info);
        CompoundInfoWriter compoundInfoWriter = new CompoundInfoWriter(writer, queue);
        ExecutorService writerService = Executors.newSingleThreadExecutor();
        Future<Boolean> writerFuture = writerService.submit(compoundInfoWriter);
        // shutdown only refuses further tasks. The writer already submitted keeps running until
        // its call returns.
        writerService.shutdown();

        // With a budget of 8 this gives 7 readers plus the writer. With a budget of 1 or less it
        // still gives one reader, because of the max.
        ExecutorService readerService = Executors.newFixedThreadPool(Math.max(this.numberOfThreads - 1, 1));
        List<Future<Boolean>> readerFutures = new ArrayList<>();
        try (Stream<Path> gzList = Files.list(CID_CURRENT_FULL_dir)) {
            Iterator<Path> gzFiles = gzList.iterator();
            while (gzFiles.hasNext()) {
                Path gz = gzFiles.next();
                CompoundInfoReader reader = new CompoundInfoReader(gz, queue, cidIsOwnParent, cidToDifferentParentCid);
                Future<Boolean> future = readerService.submit(reader);
                readerFutures.add(future);
            }
        }
        readerService.shutdown();

        // Readers are awaited in submission order. On the first failure the writer is told to
        // stop, the output is closed and processData returns false, without waiting for the
        // remaining readers.
        for (Future<Boolean> readerFuture : readerFutures) {
            try {
                readerFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                Log().error("Error reading gzFile:" + e);
                compoundInfoWriter.stop();
                writer.close();
                return false;
            }
        }
        // all readers are done, the writer finishes once the queue is drained
        compoundInfoWriter.stop();
        // stop() was set only after all readers finished, so the writer drains the queue and then
        // returns on its next empty five-second poll. An exception thrown inside the writer task
        // surfaces here as ExecutionException.
        try {
            writerFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Log().error("Error writing " + CID_CURRENT_FULL_extracted_info + ": " + e);
            writer.close();
            return false;
        }
        writer.close();
        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    /**
     * Returns the first whitespace-separated token of every line, in file order and with
     * duplicates kept. parseTOCFiles removes repeats across files.
     */
    private List<String> readIds(Path gzFile) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new FileInputStream(gzFile.toFile()));
        List<String> ids = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(gzip))) {
            String line;
            while ((line = br.readLine()) != null) {
                ids.add(line.split("\\s")[0]);
            }
        }
        return ids;
    }

    private void writeIds(BufferedWriter writer, Iterable<String> ids) throws IOException {
        for (String id : ids) {
            writer.write(id);
            writer.newLine();
        }
    }

    /**
     * Loads the whole extracted-info file into memory. The first line must equal
     * CompoundInfoWriter.header, ignoring case. A malformed data line makes
     * readCompoundInfoFromLine throw, which aborts the whole read.
     */
    public static PubChemCompound[] readCompoundsFromFile(Path file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String header = reader.readLine();
            if (header == null) throw new IOException("empty file");
            if (!header.equalsIgnoreCase(CompoundInfoWriter.header))
                throw new IOException("header differs from expected.");

            List<PubChemCompound> compounds = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                PubChemCompound compound = PubChemCompound.readCompoundInfoFromLine(line);
                compounds.add(compound);
            }
            return compounds.toArray(new PubChemCompound[0]);
        }
    }

    /**
     * Maps each InChIKey first block to one SMILES. It keeps only parent compounds with a single
     * component and a total charge of -1, 0 or 1. Among entries that share a first block, it keeps
     * the SMILES with the fewest partial charges.
     */
    public static Map<String, LowMemSmiles> readInchiKeyToSmilesMap(Path file) throws IOException {
        BufferedReader reader = Files.newBufferedReader(file);
        String header = reader.readLine();
        if (header == null) throw new IOException("empty file");
        if (!header.equalsIgnoreCase(CompoundInfoWriter.header))
            throw new IOException("header differs from expected.");

        Map<String, LowMemSmiles> keyToSmiles = new HashMap<>();

        int counter = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            ++counter;
            if (counter % 10_000_000 == 0) {
                System.out.println("processed compounds " + counter);
            }
            PubChemCompound compound = PubChemCompound.readCompoundInfoFromLine(line);
            // A parentCID of -1 (no parent row) or equal to the CID passes. A compound pointing to
            // another parent is skipped: CID 5 with parent 7 is dropped, and CID 7 with parent 7
            // is kept.
            if (compound.parentCID >= 0 && compound.CID != compound.parentCID) continue;
            String inchiKey = compound.getInchiKey();
            String smiles = compound.getCanonicalSmiles();

            // Multi-component entries and totals such as +2 or -2 are dropped before the key is
            // used.
            if (compound.getComponentCount() != 1 || Math.abs(compound.getFormalCharge()) > 1) continue;

            // The first 14 characters are the connectivity block of a standard InChIKey. Compounds
            // that differ only in later layers, such as stereochemistry, therefore collapse onto
            // one entry.
            String inchiKey2D = inchiKey.substring(0, 14);
            LowMemSmiles representative = keyToSmiles.get(inchiKey2D);
            if (representative == null) {
                keyToSmiles.put(inchiKey2D, LowMemSmiles.newInstance(compound.canonicalSmiles));
            } else {
                // The newcomer replaces the stored SMILES only with strictly fewer partial
                // charges; ties keep the earlier line. For example, stored 2 and new 0 means
                // replace, while stored 1 and new 1 means keep.
                int partialChargesRep = representative.numberOfPartialCharges();
                int partialCharges = InChIUtils.numberOfPartialChargesFromSmiles(compound.canonicalSmiles);
                if (partialCharges < partialChargesRep) keyToSmiles.put(inchiKey2D, LowMemSmiles.newInstance(compound.canonicalSmiles));
            }

        }
        reader.close();
        return keyToSmiles;
    }


    /**
     * Applies the same single-component and charge filter as the other readers, but with no parent
     * filter and no representative choice. It returns only the distinct first blocks.
     */
    public Set<String> readInchiKey2D() throws IOException {
        BufferedReader reader = Files.newBufferedReader(CID_CURRENT_FULL_extracted_info);
        String header = reader.readLine();
        if (header == null) throw new IOException("empty file");
        if (!header.equalsIgnoreCase(CompoundInfoWriter.header))
            throw new IOException("header differs from expected.");

        Set<String> inchikeys2D = new HashSet<>();

        int counter = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            ++counter;
            if (counter % 10_000_000 == 0) {
                System.out.println("processed compounds " + counter);
            }
            PubChemCompound compound = PubChemCompound.readCompoundInfoFromLine(line);
            String inchiKey = compound.getInchiKey();
            String smiles = compound.getCanonicalSmiles();

            if (compound.getComponentCount() != 1 || Math.abs(compound.getFormalCharge()) > 1) continue;

            String inchiKey2D = inchiKey.substring(0, 14);
            inchikeys2D.add(inchiKey2D);
        }
        reader.close();

        return inchikeys2D;
    }

    /**
     * Prints String.compareTo results for a few sample strings, including '|' against 'Z'. It
     * touches no importer state.
     */
    public static void main(String...args) {
        String s1 = "AAAAAAAAAA";
        String s2 = "ABAAAAAAAAA";
        String s3 = "AAAAAAABAA";
        String s4 = "ZZZZZZZZZZ";
        String s5 = "ZZZZZZZZZ|";

        System.out.println(s1.compareTo(s2));
        System.out.println(s2.compareTo(s3));
        System.out.println(s1.compareTo(s3));
        System.out.println(s1.compareTo(s4));
        System.out.println(s3.compareTo(s4));
        System.out.println(s4.compareTo(s5));
        System.out.println(s4.compareTo(s4) );

        System.out.println(s5.compareTo(s5) );
        System.out.println(s2.compareTo(s2) );

        System.out.println();
    }

    /**
     * The default bounds cover every key made of uppercase letters. 'A' is the smallest of them,
     * and '|' sorts after 'Z' in char order, so "AAAAAAAAAAAAAA" ≤ key < "||||||||||||||" holds
     * for each of them.
     */
    public PubChemCompoundSet readIPubChemCompoundSet() throws IOException {
        return readIPubChemCompoundSet("AAAAAAAAAAAAAA", "||||||||||||||");
    }


    /**
     * Builds one Compound per InChIKey first block inside the half-open range [lowerKey2D,
     * upperKey2D). It uses the same component, charge and fewest-partial-charges rules as
     * readInchiKeyToSmilesMap but does not filter by parent. Splitting the key space into ranges
     * lets separate calls each hold only part of the data.
     */
    public PubChemCompoundSet readIPubChemCompoundSet(String lowerKey2D, String upperKey2D) throws IOException {
        // first 14 letters of the inchikey, and the beginning of the range is inclusive, and the end of the range is exclusive
        if (lowerKey2D.length() != 14 || upperKey2D.length() != 14)
            throw new IOException("Bounds must be of size 14");
        BufferedReader reader = Files.newBufferedReader(CID_CURRENT_FULL_extracted_info);
        String header = reader.readLine();
        if (header == null) throw new IOException("empty file");
        if (!header.equalsIgnoreCase(CompoundInfoWriter.header))
            throw new IOException("header differs from expected.");

        Map<String, Compound> keyToCompound = new HashMap<>();

        int counter = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            ++counter;
            if (counter % 10_000_000 == 0) {
                System.out.println("processed compounds " + counter);
            }
            PubChemCompound compound = PubChemCompound.readCompoundInfoFromLine(line);
            String inchiKey = compound.getInchiKey();
            String smiles = compound.getCanonicalSmiles();

            if (compound.getComponentCount() != 1 || Math.abs(compound.getFormalCharge()) > 1) continue;

            String inchiKey2D = inchiKey.substring(0, 14);
            // The lower bound is inclusive: with lowerKey2D "BAAAAAAAAAAAAA", a key starting "AZ"
            // is skipped and one starting "BA" is kept.
            if (inchiKey2D.compareTo(lowerKey2D) < 0 || inchiKey.compareTo(upperKey2D) >= 0) continue;
            Compound representative = keyToCompound.get(inchiKey2D);
            if (representative == null) {
                keyToCompound.put(inchiKey2D, new Compound(compound.getInchiKey(), compound.getInchi(), compound.getCanonicalSmiles()));
            } else {
                // The stored representative's partial charges are counted from its LowMemSmiles,
                // and the candidate's from its SMILES text, so the two counts are compared
                // directly.
                int partialChargesRep = representative.getLowMemSmiles().numberOfPartialCharges();
                int partialCharges = InChIUtils.numberOfPartialChargesFromSmiles(compound.canonicalSmiles);
                if (partialCharges < partialChargesRep) keyToCompound.put(inchiKey2D, new Compound(compound.getInchiKey(), compound.getInchi(), compound.getCanonicalSmiles()));
            }

        }
        reader.close();
        return new PubChemCompoundSet(keyToCompound);
    }

    /**
     * get a map from CID to one of the names belonging to that CID
     */
    public TIntObjectHashMap<String> getCIDToNameMap() throws IOException {
        // Walks the synonym dump in file order, so the first name listed for a CID is the one
        // kept. A line without a tab makes row[1] throw and ends the whole stream.
        TIntObjectHashMap<String> cidToName = new TIntObjectHashMap<>();
        FileUtils.streamLinesFromGzip(CID_Synonym_gz).forEach(l -> {
            String[] row = l.split("\t");
            int cid = Integer.parseInt(row[0]);
            String name = row[1];
            if (!cidToName.containsKey(cid)) {
                cidToName.put(cid, name);
            }
        });
        return cidToName;
    }


    @Override
    public boolean importTable() {
        // Structures go to schema tmpRef. The per-compound metadata tables go to tmpPubchem
        // further down, and the ref views are created back in tmpRef.
        String schemaRef = "tmpRef";
        try {
            executeStatement(String.format("DROP TABLE IF EXISTS %s.pubchem", schemaRef));
            // The table is recreated empty on each run, so a repeated import replaces the previous
            // structure data rather than adding to it.
            executeStatement(String.format("CREATE TABLE %s.pubchem (compound_id int PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)", schemaRef));

            // Streams the extracted-info file written by processData; the output of processData
            // must already exist.
            Iterator<InsertableStructure> iteratorFromFile = new StructuresFromGzipIterator(CID_CURRENT_FULL_extracted_info);
            String insertStatement = String.format("INSERT INTO %s.%s (compound_id, inchi_key, inchi_key_1, inchi, smiles) VALUES (?,?,?,?,?)", schemaRef, getName());
            copyStructureToDatabase(insertStatement, schemaRef, getName(), iteratorFromFile, true, true);

            // The index on the first key block is created after the bulk load, so the inserts
            // above do not have to maintain it.
            executeStatement(String.format("CREATE INDEX ON %s.pubchem (inchi_key_1)", schemaRef));

            // From here on schemaRef means tmpPubchem, so the later statements using it create the
            // metadata tables there.
            schemaRef = "tmpPubchem";
            executeStatement("DROP TABLE IF EXISTS %s.hasPatent", schemaRef);
            executeStatement("CREATE TABLE %s.hasPatent (compound_id int PRIMARY KEY)", schemaRef);
            insertStatement = String.format("INSERT INTO %s.hasPatent (compound_id) VALUES (?)", schemaRef);
            // Reads the sorted, duplicate-free file written by processData, one integer CID per
            // line, which keeps the primary key on compound_id intact.
            try (Stream<String> patentLines = Files.lines(CIDs_withPatent_file)) {
                Iterator<CID> cidIterator = patentLines.map(l -> new CID(Integer.parseInt(l))).iterator();
                copyToDatabase(insertStatement, schemaRef, "hasPatent", cidIterator);
            }


            executeStatement("DROP TABLE IF EXISTS %s.compound_mesh", schemaRef);
            executeStatement("CREATE TABLE %s.compound_mesh (compound_id int, mesh_uid varchar, PRIMARY KEY (compound_id, mesh_uid))", schemaRef);
            insertStatement = String.format("INSERT INTO %s.compound_mesh (compound_id, mesh_uid) VALUES (?,?)", schemaRef);
            // Each MeSH line is a CID followed by one or more tab-separated values and is
            // flattened into one row per pair. For example, "42<tab>A<tab>B" yields (42, A) and
            // (42, B).
            try (Stream<String> meshLines = Files.lines(CID_MeSH_file)) {
                Iterator<CIDToValue> cidsWithMeshValues = meshLines.map(line -> {
                    String[] row = line.split("\t");
                    int cid = Integer.parseInt(row[0]);
                    List<CIDToValue> cidToValues = new ArrayList<>();
                    for (int i = 1; i < row.length; i++) {
                        String meshUid = row[i];
                        cidToValues.add(new CIDToValue(cid, meshUid));
                    }
                    return cidToValues;
                }).flatMap(cidValues -> cidValues.stream()).iterator();
                copyToDatabase(insertStatement, schemaRef, "compound_mesh", cidsWithMeshValues);
            }
            executeStatement("CREATE INDEX ON %s.compound_mesh (compound_id)", schemaRef);
            executeStatement("CREATE INDEX ON %s.compound_mesh (mesh_uid)", schemaRef);


            // This step looks up names in tmp.mesh_terms, so that table must already be filled
            // when importTable runs.
            mapAndInsertPharmalogicalActions();

            executeStatement("DROP TABLE IF EXISTS %s.pmid", schemaRef);
            executeStatement("CREATE TABLE %s.pmid (compound_id int, pubmed_id int, type int, PRIMARY KEY (compound_id, pubmed_id, type))", schemaRef);
            insertStatement = String.format("INSERT INTO %s.pmid (compound_id, pubmed_id, type) VALUES (?,?,?)", schemaRef);
            // Each PMID line carries three integers. The primary key spans all three, so one
            // CID–PubMed pair can appear once per distinct type value.
            try (Stream<String> pmidLines = Files.lines(CID_PMID_file)) {
                Iterator<GeneralInsertableObject> cidToPmidInfoIterator = pmidLines.map(line -> {
                    String[] row = line.split("\t");
                    IntStringBool cid = new IntStringBool(Integer.parseInt(row[0]));
                    IntStringBool pmid = new IntStringBool(Integer.parseInt(row[1]));
                    IntStringBool type = new IntStringBool(Integer.parseInt(row[2]));
                    return new GeneralInsertableObject(new int[]{0, 1}, cid, pmid, type);
                }).iterator();
                copyToDatabase(insertStatement, schemaRef, "pmid", cidToPmidInfoIterator);
            }


            executeStatement("DROP TABLE IF EXISTS %s.synonyms", schemaRef);
            executeStatement("CREATE TABLE %s.synonyms (compound_id int, name varchar, PRIMARY KEY (compound_id, name))", schemaRef);
            // Synonyms are staged first in a copy made WITH NO DATA. In PostgreSQL this copies the
            // columns but not the primary key, so duplicate (compound_id, name) pairs in the dump
            // can be inserted here without failing.
            executeStatement("DROP TABLE IF EXISTS tmp_table_pubchem_synonyms");
            executeStatement("CREATE TABLE tmp_table_pubchem_synonyms AS SELECT * FROM %s.synonyms WITH NO DATA", schemaRef);
            insertStatement = String.format("INSERT INTO tmp_table_pubchem_synonyms (compound_id, name) VALUES (?,?)");
            // The pattern splits only at the first tab after the leading digits, so a name that
            // itself contains tabs stays whole in group 2.
            Pattern splitAtFirstTab = Pattern.compile("(\\d+)\t(.*)");
            {
                Iterator<GeneralInsertableObject> cidToSynonym = FileUtils.streamLinesFromGzip(CID_Synonym_gz).map(line -> {
                    Matcher m = splitAtFirstTab.matcher(line);
                    if (m.find()) {
                        IntStringBool cid = new IntStringBool(Integer.parseInt(m.group(1)));
                        String s = m.group(2);
                        IntStringBool name = new IntStringBool(s);
                        return new GeneralInsertableObject(new int[]{0, 1}, cid, name);
                    }
                    Log().warn("cannot split id from name for synonym line: " + line);
                    // A line that does not match is logged and turned into null, which the filter
                    // below drops, so one bad line does not stop the load.
                    return null;
                }).filter(Objects::nonNull).iterator();
                copyToDatabase(insertStatement, "public", "tmp_table_pubchem_synonyms", cidToSynonym);
            }
            executeStatement("CREATE INDEX ON tmp_table_pubchem_synonyms (compound_id, name)");
            Log().info("tmp to final synonyms table");
            // DISTINCT ON keeps one row per (compound_id, name), so the insert into the final
            // table, keyed on both columns, cannot hit a duplicate.
            executeStatement("INSERT INTO %s.synonyms SELECT DISTINCT ON (compound_id, name) compound_id, name FROM tmp_table_pubchem_synonyms", schemaRef);
            executeStatement("DROP TABLE tmp_table_pubchem_synonyms");
            executeStatement("CREATE INDEX ON %s.synonyms (compound_id)", schemaRef);
            // The index on lower(name) serves queries that match names by their lowercased form.
            executeStatement("CREATE INDEX ON %s.synonyms (lower(name))", schemaRef);

            // Logs the final synonym row count, after deduplication.
            writeTableSizeToDatabaseLog(schemaRef, "synonyms");
            executeStatement("DROP TABLE IF EXISTS %s.hasAnnotation", schemaRef);
            executeStatement("CREATE TABLE %s.hasAnnotation (compound_id int PRIMARY KEY)", schemaRef);
            insertStatement = String.format("INSERT INTO %s.hasAnnotation (compound_id) VALUES (?)", schemaRef);
            // Reads the file written by parseTOCFiles. Its lines come from a set and so are
            // unique, but every line must parse as an int.
            try (Stream<String> annotatedLines = Files.lines(Annotated_CIDs_file)) {
                Iterator<CID> cidIterator = annotatedLines.map(line -> new CID(Integer.parseInt(line))).iterator();
                copyToDatabase(insertStatement, schemaRef, "hasAnnotation", cidIterator);
            }


            // The views are built last because they join tmpRef.pubchem with the metadata tables
            // loaded above.
            createRefTablesFromPubchemCompoundMetaInformation();

        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error importing PubChem.", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Looks up a MeSH unique id by exact name. When nothing matches, it retries with " and "
     * replaced by "&" and then by " & ", so "X and Y" is also tried as "X&Y" and "X & Y". It
     * returns null, with a warning, when no attempt matches or the first matching attempt returns
     * more than one row.
     */
    private String getUID(PreparedStatement uidByNamestatement, String meshTerm) throws SQLException {
        String uid = null;
        boolean ambiguous = false;
        uidByNamestatement.setString(1, meshTerm);
        ResultSet resultSet = uidByNamestatement.executeQuery();
        try (resultSet) {
            if (resultSet.next()) {
                uid = resultSet.getString(1);
                // A second row means the name is not unique. The result is then rejected below,
                // even though uid holds the first row's value.
                ambiguous = resultSet.next();
            }
        }
        if (uid == null && !ambiguous) {
            String altMeshTerm = meshTerm.replace(" and ", "&");
            uidByNamestatement.setString(1, altMeshTerm);
            ResultSet altResultSet = uidByNamestatement.executeQuery();
            try (altResultSet) {
                if (altResultSet.next()) {
                    uid = altResultSet.getString(1);
                    ambiguous = altResultSet.next();
                }
            }
        }
        if (uid == null && !ambiguous) {
            String altMeshTerm = meshTerm.replace(" and ", " & ");
            uidByNamestatement.setString(1, altMeshTerm);
            ResultSet altResultSet = uidByNamestatement.executeQuery();
            try (altResultSet) {
                if (altResultSet.next()) {
                    uid = altResultSet.getString(1);
                    ambiguous = altResultSet.next();
                }
            }
        }
        if (uid == null) {
            Log().warn(String.format("no uid found for mesh term %s", meshTerm));
            return null;
        } else if (ambiguous) {
            Log().warn(String.format("mesh term %s is ambiguous", meshTerm));
            return null;
        } else {
            return uid;
        }
    }

    /**
     * Resolves each MeSH-Pharm line, a compound term followed by descriptor names, to pairs of
     * unique ids through tmp.mesh_terms, and loads them into tmp.pharmalogical_actions. A
     * descriptor that resolves to no single id is left out of that line's pairs.
     */
    private void mapAndInsertPharmalogicalActions() throws InterruptedException, SQLException, IOException {
        String schemaTmp = "tmp";
        executeStatement("DROP TABLE IF EXISTS %s.pharmalogical_actions", schemaTmp);
        executeStatement("CREATE TABLE %s.pharmalogical_actions (compound_mesh_uid varchar, descriptor_mesh_uid varchar, PRIMARY KEY (compound_mesh_uid, descriptor_mesh_uid))", schemaTmp);
        String insertStatement = String.format("INSERT INTO %s.pharmalogical_actions (compound_mesh_uid, descriptor_mesh_uid) VALUES (?,?)", schemaTmp);
        Iterator<IdToId> compoundIdToDescriptorIdIterator;
        try {
            compoundIdToDescriptorIdIterator =
                    database.useConnection(pooled -> {
                        Connection c = pooled.connection;
                        try (PreparedStatement uidByName = c.prepareStatement(String.format("select unique_id FROM %s.mesh_terms WHERE name=?", schemaTmp));
                             Stream<String> pharmLines = Files.lines(Mesh_Pharm_file)) {
                            return pharmLines.map(line -> {
                                String[] row = line.split("\t");
                                String compoundMeshTerm = row[0];
                                List<IdToId> meshCompoundToDescriptorIds = new LinkedList<>();
                                try {
                                    String compoundUid = getUID(uidByName, compoundMeshTerm);
                                    // If the compound term cannot be resolved to a single id, the
                                    // whole line yields no rows, and its descriptors are never
                                    // looked up.
                                    if (compoundUid == null) return new ArrayList<IdToId>();
                                    for (int i = 1; i < row.length; i++) {
                                        String meshDescriptorName = row[i];
                                        String descriptorUid = getUID(uidByName, meshDescriptorName);
                                        if (descriptorUid != null) {
                                            meshCompoundToDescriptorIds.add(new IdToId(compoundUid, descriptorUid));
                                        }
                                    }
                                } catch (SQLException sqlException) {
                                    Log().error("Problem selecting mesh uids from compound and descriptor mesh terms for:" + compoundMeshTerm);
                                    sqlException.printStackTrace();
                                    // The lambda cannot throw the checked SQLException, so it is
                                    // wrapped here. The catch around useConnection unwraps it and
                                    // rethrows the original.
                                    throw new SQLRuntimeException(sqlException);
                                }
                                return meshCompoundToDescriptorIds;
                            }).flatMap(col -> col.stream()).collect(Collectors.toList());
                        }
                    }).iterator();
        } catch (SQLRuntimeException e) {
            throw e.getSqlException();
        }
        // Runs after the connection above is released, so the inserts are separate from the
        // lookups.
        copyToDatabase(insertStatement, schemaTmp, "pharmalogical_actions", compoundIdToDescriptorIdIterator);
        executeStatement("CREATE INDEX ON %s.pharmalogical_actions (compound_mesh_uid)", schemaTmp);
        executeStatement("CREATE INDEX ON %s.pharmalogical_actions (descriptor_mesh_uid)", schemaTmp);
    }


    /**
     * Creates four views in tmpRef, each restricting tmpRef.pubchem to the compounds present in
     * one tmpPubchem table, and logs all of their names in one message.
     */
    private void createRefTablesFromPubchemCompoundMetaInformation() throws InterruptedException, SQLException, IOException {

        String schemaRef = "tmpRef";
        String schemaPubchemTmp = "tmpPubchem";

        // The two arrays are paired by index: entry i of the first is the source table for view i
        // of the second. Both must keep the same length and order.
        String[] pubchemTableNames = new String[]{"hasAnnotation", "hasPatent", "compound_mesh", "pmid"};
        String[] refTableNames = new String[]{"hasAnnotation", "hasPatent", "mesh", "hasPmid"};

        String pubChemTable = schemaRef + ".pubchem";

        StringJoiner allRefJoiner = new StringJoiner(", ");

        for (int i = 0; i < pubchemTableNames.length; ++i) {
            String sourceTable = schemaPubchemTmp + "." + pubchemTableNames[i];
            String refTable = schemaRef + "." + refTableNames[i];
            allRefJoiner.add(refTable);
            Log().info("create " + refTable);
            tableWithCompoundIDToRefTable(sourceTable, refTable, pubChemTable);
        }
        logToDatabase.addMessageAndSend("created " + allRefJoiner.toString() + " VIEWs");
    }

    /**
     * Replaces the view, then logs its row count. With an inner join, a compound appears once for
     * each matching source row, so a CID with three MeSH rows gives three rows in the mesh view.
     */
    private void tableWithCompoundIDToRefTable(String sourceTable, String refTable, String pubchemTable) throws InterruptedException, SQLException, IOException {
        executeStatement("DROP VIEW IF EXISTS %s", refTable);
        executeStatement("CREATE VIEW %s AS SELECT p.compound_id, p.inchi_key, p.inchi_key_1, p.inchi, p.smiles FROM %s as p JOIN %s as s ON (s.compound_id=p.compound_id)", refTable, pubchemTable, sourceTable);
        int rowCount = getNumberOfRows(refTable);
        logToDatabase.addMessageAndSend(String.format("%s created as VIEW. number of rows: %d.", refTable, rowCount));
    }

    @Override
    public String getName() {
        return "PubChem";
    }

    /**
     * Returns three ref tables, pubchem, mesh and hasAnnotation, each keyed by compound_id and
     * tagged with the source flag named beside it.
     */
    @Override
    public RefTableWithFlag[] getRefTables() {
        String schemaRef = "tmpRef";
        long flag = DatasourceService.Sources.PUBCHEM.flag;
        RefTableWithFlag pubchem = new RefTableWithFlag("pubchem", schemaRef, flag, "compound_id", true);

        flag = DatasourceService.Sources.MESH.flag;
        RefTableWithFlag mesh = new RefTableWithFlag("mesh", schemaRef, flag, "compound_id", true);

        flag = DatasourceService.Sources.BIO.flag;
        RefTableWithFlag annotation = new RefTableWithFlag("hasAnnotation", schemaRef, flag, "compound_id", true);

        return new RefTableWithFlag[]{pubchem, mesh, annotation};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        return new RefTableWithFlag[0];
    }

    @Override
    protected Logger Log() {
        return Log;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        return true;
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        //nothing to standardize
        return true;
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        // A single empty iterator: this importer adds no standardized compounds beyond PubChem
        // itself.
        return new Iterator[]{Collections.emptyIterator()};

    }

    /**
     * The text tells the user to export the listed TOC annotations as gz files with the CID in the
     * first column and place them in the TOC folder. parseTOCFiles reads them during processData.
     */
    @Override
    public String getInstructions() {
        StringJoiner joiner = new StringJoiner("\n");
        joiner.add("manually download annotation (TOC) BEFORE RUNNING SCRIPT! information at: " +
                "https://pubchem.ncbi.nlm.nih.gov/classification/#hid=72");
        joiner.add("AND PUT ALL INTO TOC folder! download a file with first column CID (InChIs or SMILES) in compressed gz format");
        joiner.add("PubChem: PubChem Compound TOC, Keyword: ");
        joiner.add(listTOCFiles());
        return joiner.toString();
    }



    private String listTOCFiles() {
        StringJoiner joiner = new StringJoiner("\n");
        joiner.add("Depositor Provided PubMed Citations #1857252");
        joiner.add("Biomedical Effects and Toxicity # no 'Biomedical Effects' anymore? just Toxicity");
        joiner.add("instead");
        joiner.add("Toxicity #1857189");
        joiner.add("Biomolecular Interactions and Pathways #1857267");
        joiner.add("Bionecessity #1857043");
        joiner.add("Biosystems and Pathways #1857269");
        joiner.add("Metabolism/Metabolites #1857045");
        joiner.add("Plant Concentrations #1857242");
        joiner.add("Literature #1857250");
        joiner.add("NLM Curated PubMed Citations #1857253");
        return joiner.toString();
    }

    /**
     * Merges the first token of every line in every .gz file in the TOC folder into one set. The
     * set is written as annotatedCIDs.txt in hash order, not sorted. On an IOException it logs and
     * returns false, which stops processData.
     */
    private boolean parseTOCFiles() {
        try {
            if (Files.exists(Annotated_CIDs_file)) Files.delete(Annotated_CIDs_file);
            BufferedWriter writer = Files.newBufferedWriter(Annotated_CIDs_file);
            Set<String> allIds = new HashSet<>();
            StringJoiner annotated_files_names = new StringJoiner(", ");
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(TOC_Dir, p -> p.toString().endsWith(".gz"))) {
                for (Path next : dirStream) {
                    annotated_files_names.add(next.getFileName().toString());

                    List<String> ids = readIds(next);
                    allIds.addAll(ids);
                }
            }

            // Each id is written once, however many TOC files list it.
            writeIds(writer, allIds);
            writer.close();
            logToDatabase.addMessageAndSend(String.format("parsed PubChem TOC annotation files: %s", annotated_files_names.toString()));

            return true;
        } catch (IOException e) {
            LoggerFactory.getLogger(PubChemDatabaseImporter.class).error("Error parsing TOC data");
            return false;
        }
    }

    /**
     * A single-column row: parameter 1 is the CID, matching the one placeholder of the hasPatent
     * and hasAnnotation inserts.
     */
    private class CID implements InsertableObject {
        private final int cid;

        public CID(int cid) {
            this.cid = cid;
        }

        @Override
        public String getPrimaryKeyString() {
            return Integer.toString(cid);
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            insertStatement.setInt(1, cid);
        }
    }

    /**
     * A (CID, text) row for the two-column MeSH insert. Its key string joins both values, for
     * example "[42, A]".
     */
    private class CIDToValue implements InsertableObject {
        private final int cid;
        private final String value;

        private CIDToValue(int cid, String value) {
            this.cid = cid;
            this.value = value;
        }

        @Override
        public String getPrimaryKeyString() {
            return Arrays.toString(new String[]{String.valueOf(cid), value});
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            insertStatement.setInt(1, cid);
            insertStatement.setString(2, value);
        }
    }

    /**
     * Parses one .sdf.gz file and puts each complete record on the shared queue. The parent set
     * and map are filled before any reader is submitted, and are only read here, so all readers
     * share them.
     */
    private class CompoundInfoReader implements Callable<Boolean> {
        Path gzFile;
        BlockingQueue<PubChemCompound> queue;
        TIntIntHashMap cidToDifferentParentCid;
        TIntHashSet cidIsOwnParent;

        public CompoundInfoReader(Path gzFile, BlockingQueue<PubChemCompound> queue, TIntHashSet cidIsOwnParent, TIntIntHashMap cidToDifferentParentCid) {
            this.gzFile = gzFile;
            this.queue = queue;
            this.cidIsOwnParent = cidIsOwnParent;
            this.cidToDifferentParentCid = cidToDifferentParentCid;
        }

        @Override
        public Boolean call() throws IOException, InterruptedException {
            List<PubChemCompound> infoList = new ArrayList<>();
            PubChemCompound compoundInfo = new PubChemCompound();
            BufferedReader reader = FileUtils.readerFromGzip(gzFile);
            String line;
            while ((line = reader.readLine()) != null) {
                // "$$$$" ends an SDF record. A record missing any required field is reported and
                // dropped. In both cases a fresh PubChemCompound is started for the next record.
                if (line.startsWith("$$$$")) {
                    if (compoundInfo.isImportantInfoComplete()) {
                        if (cidIsOwnParent.contains(compoundInfo.CID)) {
                            compoundInfo.parentCID = compoundInfo.CID;
                        } else {
                            int parenCID = cidToDifferentParentCid.get(compoundInfo.CID);
                            // A CID in the own-parent set gets itself as parent. Otherwise a map
                            // value above 0 is used, and the -1 no-entry value leaves parentCID at
                            // -1. For example, CID 5 mapped to 7 gets parent 7.
                            if (parenCID > 0) compoundInfo.parentCID = parenCID;
                        }
                        // put blocks while the queue holds 1000 records, pausing this file until
                        // the writer catches up.
                        queue.put(compoundInfo);
                    } else {
                        System.out.println("important information missing for compound with CID " + compoundInfo.CID);
                        Log().warn("important information missing for compound with CID " + compoundInfo.CID);
                    }
                    compoundInfo = new PubChemCompound();
                } else if (line.equalsIgnoreCase("> <PUBCHEM_OPENEYE_CAN_SMILES>")) {
                    line = reader.readLine();
                    compoundInfo.canonicalSmiles = line;
                } else if (line.equalsIgnoreCase("> <PUBCHEM_XLOGP3_AA>")) {
                    line = reader.readLine();
                    compoundInfo.xlogP3_aa = Double.parseDouble(line);
                } else if (line.equalsIgnoreCase("> <PUBCHEM_COMPOUND_CID>")) {
                    line = reader.readLine();
                    compoundInfo.CID = Integer.parseInt(line);
                } else if (line.equalsIgnoreCase("> <PUBCHEM_COMPOUND_CANONICALIZED>")) {
                    // Only the value "1" counts as canonicalized; any other text gives false.
                    line = reader.readLine().trim();
                    compoundInfo.canonicalized = line.equals("1");
                } else if (line.equalsIgnoreCase("> <PUBCHEM_IUPAC_INCHI>")) {
                    line = reader.readLine().trim();
                    compoundInfo.inchi = line;
                } else if (line.equalsIgnoreCase("> <PUBCHEM_IUPAC_INCHIKEY>")) {
                    line = reader.readLine().trim();
                    compoundInfo.inchiKey = line;
                } else if (line.equalsIgnoreCase("> <PUBCHEM_TOTAL_CHARGE>")) {
                    line = reader.readLine();
                    compoundInfo.formalCharge = Integer.parseInt(line);
                } else if (line.equalsIgnoreCase("> <PUBCHEM_COMPONENT_COUNT>")) {
                    line = reader.readLine();
                    compoundInfo.componentCount = Integer.parseInt(line);
                }
            }
            reader.close();
            return true;
        }
    }


    /**
     * Drains the queue into the extracted-info file. The header column order must match both
     * writeCompoundInfo and readCompoundInfoFromLine, and the readers reject a file whose header
     * differs.
     */
    private class CompoundInfoWriter implements Callable<Boolean> {
        BufferedWriter writer;
        BlockingQueue<PubChemCompound> blockingQueue;
        /**
         * stop() is called from the main thread. volatile makes the change visible to the writer
         * thread's loop.
         */
        volatile boolean run = true;
        static final String header = "CID\tparent_CID\tcanonical_SMILES\tis_canonicalized\tinchi_key\tinchi\txlogp3_aa\tformal_charge" +
                "\tcomponent_count";

        public CompoundInfoWriter(BufferedWriter writer, BlockingQueue<PubChemCompound> blockingQueue) {
            this.writer = writer;
            this.blockingQueue = blockingQueue;
        }

        public void stop() {
            run = false;
        }

        @Override
        public Boolean call() throws Exception {
            writer.write(header);
            writer.newLine();
            try {
                while (true) {
                    // Waits up to five seconds per poll. An empty poll ends the task only after
                    // stop() has been called, so records arriving after a pause are still written.
                    PubChemCompound info = blockingQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if (info == null) {
                        if (!run) return true;
                        continue;
                    }
                    writeCompoundInfo(info);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log().error("Error while writing compound infos.");
            }
            // Reached only after an interrupt, so false means the file may be incomplete.
            return false;
        }

        private void writeCompoundInfo(PubChemCompound compoundInfo) throws IOException {
            StringJoiner joiner = new StringJoiner("\t");
            joiner.add(String.valueOf(compoundInfo.CID));
            joiner.add(String.valueOf(compoundInfo.parentCID));
            joiner.add(compoundInfo.canonicalSmiles);
            // Unknown values are written as empty fields: null canonicalized and NaN xlogP.
            // readCompoundInfoFromLine turns empty fields back into null and NaN.
            joiner.add(compoundInfo.canonicalized == null ? "" : String.valueOf(compoundInfo.canonicalized));
            joiner.add(compoundInfo.inchiKey);
            joiner.add(compoundInfo.inchi);
            joiner.add(Double.isNaN(compoundInfo.xlogP3_aa) ? "" : String.valueOf(compoundInfo.xlogP3_aa));
            joiner.add(String.valueOf(compoundInfo.formalCharge));
            joiner.add(String.valueOf(compoundInfo.componentCount));

            writer.write(joiner.toString());
            writer.newLine();
        }
    }


    /**
     * One compound row. A record is built either from SDF tags, through the private constructor
     * and field writes, or from one line of the extracted-info file.
     */
    public static class PubChemCompound {
        private int CID, parentCID;
        private Boolean canonicalized;
        private double xlogP3_aa;
        private String canonicalSmiles, inchi, inchiKey;
        private int formalCharge, componentCount;

        /**
         * These are the unset markers: -1 for the CIDs, null for the text fields, NaN for xlogP
         * and Integer.MAX_VALUE for charge and component count. isImportantInfoComplete tests
         * against them.
         */
        private PubChemCompound() {
            CID = -1;
            parentCID = -1;
            canonicalized = null;
            xlogP3_aa = Double.NaN;
            canonicalSmiles = null;
            inchiKey = null;
            inchi = null;
            formalCharge = Integer.MAX_VALUE;
            componentCount = Integer.MAX_VALUE;
        }

        public PubChemCompound(int CID, int parentCID, String canonicalSmiles, Boolean canonicalized, String inchiKey, String inchi, double xlogP3_aa,
                                int formalCharge, int componentCount) {
            this.CID = CID;
            this.parentCID = parentCID;
            this.canonicalized = canonicalized;
            this.xlogP3_aa = xlogP3_aa;
            this.canonicalSmiles = canonicalSmiles;
            this.inchi = inchi;
            this.inchiKey = inchiKey;
            this.formalCharge = formalCharge;
            this.componentCount = componentCount;
        }

        private static PubChemCompound readCompoundInfoFromLine(String line) throws IOException {
            // The split limit of 9 keeps trailing empty fields, so a line ending in empty columns
            // still yields nine parts.
            String[] cols = line.split("\t", 9);
            if (cols.length != 9) throw new IOException("unexpected number of columns for : " + line);

            int cid = Integer.parseInt(cols[0]);
            int parentcid = Integer.parseInt(cols[1]);
            String canonicalSmiles = cols[2];
            Boolean canonicalized = cols[3].length() == 0 ? null : Boolean.parseBoolean(cols[3]);
            String inchiKey = cols[4];
            String inchi = cols[5];
            // An empty column becomes NaN, mirroring how writeCompoundInfo writes a missing xlogP.
            double xlogP3_aa = cols[6].length() == 0 ? Double.NaN : Double.parseDouble(cols[6]);
            int formalCharge = Integer.parseInt(cols[7]);
            int componentCount = Integer.parseInt(cols[8]);

            return new PubChemCompound(cid, parentcid, canonicalSmiles, canonicalized, inchiKey, inchi, xlogP3_aa, formalCharge, componentCount);
        }

        /**
         * xlogP and the canonicalized flag are optional. Every other field must have left its
         * unset marker for the record to be written.
         */
        private boolean isImportantInfoComplete() {
            if (CID < 0 || canonicalSmiles == null || inchi == null || inchiKey == null || formalCharge == Integer.MAX_VALUE
                    || componentCount == Integer.MAX_VALUE) return false;
            return true;
        }

        public int getCID() {
            return CID;
        }

        public Boolean isCanonicalized() {
            return canonicalized;
        }

        public double getXlogP3_aa() {
            return xlogP3_aa;
        }

        public String getCanonicalSmiles() {
            return canonicalSmiles;
        }

        public String getInchi() {
            return inchi;
        }

        public String getInchiKey() {
            return inchiKey;
        }

        public int getParentCID() {
            return parentCID;
        }

        public int getFormalCharge() {
            return formalCharge;
        }

        public int getComponentCount() {
            return componentCount;
        }
    }

    /**
     * Streams the extracted-info file one line ahead. currentLine always holds the next unparsed
     * record, or null once the file is exhausted.
     */
    private class StructuresFromGzipIterator implements Iterator<InsertableStructure> {
        private final Path compoundFile;
        private final BufferedReader reader;
        private String currentLine;
        private int counter;
        private boolean isClosed;

        public StructuresFromGzipIterator(Path compoundFile) throws IOException {
            this.compoundFile = compoundFile;
            reader = Files.newBufferedReader(CID_CURRENT_FULL_extracted_info);
            // Header and content are validated just as in the static readers. A file with only a
            // header gives an iterator whose hasNext is false from the start.
            String header = readLine();
            if (header == null) throw new IOException("empty file");
            if (!header.equalsIgnoreCase(CompoundInfoWriter.header))
                throw new IOException("header differs from expected.");
            currentLine = readLine();
            isClosed = false;
        }

        private String readLine() throws IOException {
            ++counter;
            return reader.readLine();
        }

        @Override
        public boolean hasNext() {
            // The reader is closed the first time the end is seen. isClosed stops later calls from
            // closing it again.
            if (currentLine == null) {
                if (!isClosed) {
                    try {
                        reader.close();
                        isClosed = true;
                    } catch (IOException e) {
                        Log().error("Cannot close " + compoundFile + ": " + e.getMessage(), e);
                        e.printStackTrace();
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        @Override
        public PubChemInsertableStructure next() {
            PubChemInsertableStructure structure;
            try {
                // The InChI built from the stored key and InChI text goes through
                // InChIUtils.getStandardInchi before insertion. A parse failure logs the line
                // number and makes this call return null.
                PubChemCompound compound = PubChemCompound.readCompoundInfoFromLine(currentLine);
                String inchi = compound.inchi;
                String inchiKey = compound.inchiKey;
                InChI inChI = new InChI(inchiKey, inchi);
                inChI = InChIUtils.getStandardInchi(inChI);
                structure = new PubChemInsertableStructure(compound.CID, inChI, compound.canonicalSmiles);
            } catch (IOException e) {
                Log().error("Error parsing file: " + compoundFile + ", line " + counter + ": " + e.getMessage(), e);
                structure = null;
            }
            try {
                // Reads ahead before returning, so hasNext can answer from currentLine alone. A
                // read error ends the iteration by setting currentLine to null.
                currentLine = readLine();
            } catch (IOException e) {
                Log().error("Error reading line from file, line " + counter + ": " + compoundFile + ": " + e.getMessage(), e);
                e.printStackTrace();
                currentLine = null;
                return null;
            }
            return structure;
        }
    }

    /**
     * Binds one structure to the five placeholders of the pubchem insert in column order:
     * compound_id, inchi_key, inchi_key_1 (the key's first block), inchi and smiles.
     */
    public class PubChemInsertableStructure extends InsertableStructure {
        String smiles;

        public PubChemInsertableStructure(int id, InChI inChI, String smiles) {
            super(id, inChI);
            this.smiles = smiles;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            insertStatement.setInt(1, (Integer) id.value);
            insertStatement.setString(2, inChI.key);
            insertStatement.setString(3, inChI.key2D());
            insertStatement.setString(4, inChI.in3D);
            insertStatement.setString(5, smiles);
        }
    }


}
