/*
 * Moves chemical structure data between a database and tab-separated files, with the first
 * command-line argument choosing the step. --retrieve writes InChI key and InChI pairs from
 * tmp.structures to a file. --compute reduces each InChI to a 2D form and computes a fingerprint,
 * XLogP and SMILES for it on a single worker thread, with a one-hour limit per structure.
 * --recompute continues an earlier output, and --computexlogp writes only key and XLogP. --collect
 * and --collectxlogp read such files back and insert them into tmp tables in chunks of 25000,
 * retrying row by row when a chunk fails; run stores the shared configuration that every step
 * reads, so it has to come first.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.XLogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Command-line tool that dispatches to one of six private handlers and keeps no state between runs
 * except the stored configuration.
 */
public class ImportFingerprintsToDatabase implements CliTool {

    /**
     * Column separator used for reading and writing the tab-separated files; retrieve and
     * computexlogp write the same tab as a literal.
     */
    private final String SEP="\t";
    /**
     * Set by run before any handler is called; every handler reads its charset, database or
     * fingerprinter from here.
     */
    private Configuration config;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {

        this.config=config;

        // The first argument picks the handler, and the rest is passed on without it. The first
        // four options must match case exactly, while --recompute and --computexlogp ignore case.
        // An unknown option does nothing, and an empty argument array throws
        // ArrayIndexOutOfBoundsException here.
        if (config.getArgs()[0].equals("--retrieve")){
            retrieve(dropFirst(config.getArgs()));
        }else if (config.getArgs()[0].equals("--compute")){
            compute(dropFirst(config.getArgs()));
        }else if (config.getArgs()[0].equals("--collect")){
            collect(dropFirst(config.getArgs()));
        }else if (config.getArgs()[0].equals("--collectxlogp")){
            collectXlogP(dropFirst(config.getArgs()));
        }else if (config.getArgs()[0].equalsIgnoreCase("--recompute")){
            recomputeWithSmiles(dropFirst(config.getArgs()));
        }else if (config.getArgs()[0].equalsIgnoreCase("--computexlogp")){
            computexlogp(dropFirst(config.getArgs()));
        }


    }

    /**
     * Returns a copy without element 0; a one-element array yields an empty array, so a handler
     * then fails on its own args[0].
     */
    private String[] dropFirst(String[] array){
        return Arrays.copyOfRange(array,1,array.length);
    }

    /**
     * Expects args[0] to be the output path and writes one "key<TAB>inchi" line per row of
     * tmp.structures, the input format that compute reads.
     */
    private void retrieve(String[] args) {
        try {
                Path output = Paths.get(args[0]);

                BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset());

                ChemicalDatabase database = config.getChemDB();

                database.setBioFilter(BioFilter.ALL);

                try {
                    try (PooledConnection<Connection> c = database.getConnection()) {
                        // Auto-commit is turned off before the query. With drivers such as
                        // PostgreSQL's, the fetch size of 10000 streams rows in batches only
                        // inside a transaction, instead of loading the whole table at once.
                        c.connection.setAutoCommit(false);

                        PreparedStatement statement = c.connection.prepareStatement("SELECT inchi_key_1,inchi from tmp.structures");
                        statement.setFetchSize(10000);
                        ResultSet resultSet = statement.executeQuery();
                        System.out.println("retrieve inchis");
                        while(resultSet.next()){
                            writer.write(resultSet.getString(1) + "\t" + resultSet.getString(2) + "\n");
                        }
                        statement.close();

                        writer.close();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Expects args[0] to be the key<TAB>InChI input, args[1] an earlier output, and args[2] a new
     * output file. Phase one copies each earlier line and appends a SMILES for it. Both files must
     * list keys in the same order, because the input reader only moves forward.
     */
    private void recomputeWithSmiles(String[] args) {

        try {
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            Path input = Paths.get(args[0]);
            Path alreadyComputed = Paths.get(args[1]);
            Path output = Paths.get(args[2]);

            BufferedReader reader = Files.newBufferedReader(input, config.getCharset());
            BufferedReader alreadyComputedReader = Files.newBufferedReader(alreadyComputed, config.getCharset());
            BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset());

            final Fingerprinter fp = config.getFingerprinter();

            final XLogPDescriptor xLogPDescriptor = new XLogPDescriptor();
            try {
                xLogPDescriptor.setParameters(new Object[]{true, true});
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }

            final SmilesGenerator smilesGenerator = SmilesGenerator.absolute();


            String line;
            while ((line = alreadyComputedReader.readLine()) != null){
                final String[] col = line.split(SEP);
                // A line with fewer than 4 columns stops phase one completely (break, not
                // continue). The rest of the earlier file is ignored, and phase two starts at the
                // current input position.
                if (col.length < 4)
                    break;
                String[] col2;
                // Skips input lines until one has the same key, compared case-insensitively, so
                // the input stays aligned with the earlier file. If the input runs out first,
                // readLine returns null and the split throws NullPointerException out of this
                // method.
                do {
                    String line2 = reader.readLine();
                    col2 = line2.split(SEP);
                } while (!col[0].equalsIgnoreCase(col2[0]));

                final String inchi2D = inchi2d(col[1]);
                // The SMILES is generated on the worker thread so that future.get can enforce the
                // time limit. Because the pool has one thread, tasks never overlap, and a
                // cancelled task must stop before the next one runs.
                Future<String> future = executorService.submit(new Callable<String>() {
                    @Override
                    public String call() throws CDKException {
                        final IAtomContainer mol = CliUtils.inchi2mol(inchi2D);
                        String smiles = smilesGenerator.create(mol);
                        return smiles;
                    }
                });
                try {
                    String smiles = future.get(1, TimeUnit.HOURS);
                    // Appends the SMILES as a new last column, so a 4-column line (key, 2D InChI,
                    // fingerprint, XLogP) gets the same 5-column layout that compute writes.
                    writer.write(line + SEP + smiles + "\n");
                    writer.flush();
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException for " + col[0]);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    System.err.println("ExecutionException for " + col[0]);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    System.err.println("Warning: Time limit exceeded for " + col[0]);
                    // On timeout the task is interrupted and no output line is written for this
                    // key; the same happens after logging the other two exceptions.
                    future.cancel(true);
                }

            }

            // Phase two computes the full record for the remaining input lines, in the same
            // 5-column format that compute writes. As there, a line that throws a RuntimeException
            // is logged and skipped.
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;

                try{
                final String[] col = line.split(SEP);
                final String inchi2D = inchi2d(col[1]);


                // The formula mass decides whether the structure is too large; its key is only
                // passed as null here.
                InChI inchi = new InChI(null, inchi2D);
                double mass = inchi.extractFormula().getMass();
                if (mass > 2000) {
                    System.out.println("skipping " + col[0] + ": too high mass");
                    continue;
                }



                // Same task as in compute: fingerprint, XLogP and SMILES from the 2D InChI, in one
                // call so that one time limit covers all three.
                Future<FingerprintAndXLogP> future = executorService.submit(new Callable<FingerprintAndXLogP>() {
                    @Override
                    public FingerprintAndXLogP call() throws CDKException {
                        final IAtomContainer mol = CliUtils.inchi2mol(inchi2D);

                        boolean[] fingerprint = fp.fingerprintsToBooleans(fp.computeFingerprints(mol));
                        double xlogp = ((DoubleResult) xLogPDescriptor.calculate(mol).getValue()).doubleValue();
                        String smiles = smilesGenerator.create(mol);

                        FingerprintAndXLogP fingerprintAndXLogP = new FingerprintAndXLogP(fingerprint, xlogp, smiles);

                        return fingerprintAndXLogP;
                    }
                });
                try {
                    FingerprintAndXLogP fingerprintAndXLogP = future.get(1, TimeUnit.HOURS);

                    writer.write(col[0] + SEP + inchi2D + SEP + asString(fingerprintAndXLogP.fp) + SEP + fingerprintAndXLogP.xlogp + SEP + fingerprintAndXLogP.smiles + "\n");
                    writer.flush();
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException for " + col[0]);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    System.err.println("ExecutionException for " + col[0]);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    System.err.println("Warning: Time limit exceeded for " + col[0]);
                    future.cancel(true);
                }

                } catch (RuntimeException e){
                    System.err.println("Error for: " + line);
                    e.printStackTrace();
                }

            }


            // The executor is shut down only after the writer is closed; shutdown lets the thread
            // end once the queue is empty.
            writer.close();

            executorService.shutdown();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects args[0] to be the key<TAB>InChI input and args[1] the output file. It applies the
     * same empty-line, mass and time-limit handling as compute, but writes only the key and XLogP
     * of each structure.
     */
    private void computexlogp(String[] args) {

        try {
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            Path input = Paths.get(args[0]);
            Path output = Paths.get(args[1]);

            BufferedReader reader = Files.newBufferedReader(input, config.getCharset());
            BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset());

            final Fingerprinter fp = config.getFingerprinter();

            final XLogPDescriptor xLogPDescriptor = new XLogPDescriptor();
            try {
                xLogPDescriptor.setParameters(new Object[]{true, true});
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;


                try{




                final String[] col = line.split(SEP);
                final String inchi2D = inchi2d(col[1]);


                InChI inchi = new InChI(null, inchi2D);
                double mass = inchi.extractFormula().getMass();
                if (mass > 2000) {
                    System.out.println("skipping " + col[0] + ": too high mass");
                    continue;
                }


                // The task builds a FingerprintAndXLogP with a null SMILES, because no
                // SmilesGenerator is set up in this method.
                Future<FingerprintAndXLogP> future = executorService.submit(new Callable<FingerprintAndXLogP>() {
                    @Override
                    public FingerprintAndXLogP call() throws CDKException {
                        final IAtomContainer mol = CliUtils.inchi2mol(inchi2D);

                        boolean[] fingerprint = fp.fingerprintsToBooleans(fp.computeFingerprints(mol));
                        double xlogp = ((DoubleResult) xLogPDescriptor.calculate(mol).getValue()).doubleValue();

                        FingerprintAndXLogP fingerprintAndXLogP = new FingerprintAndXLogP(fingerprint, xlogp, null);

                        return fingerprintAndXLogP;
                    }
                });
                try {
                    FingerprintAndXLogP fingerprintAndXLogP = future.get(1, TimeUnit.HOURS);

                    // Each line is "key<TAB>xlogp<TAB>" followed by a newline. String.split drops
                    // the trailing empty field, so collectXlogP reads it as two columns.
                    writer.write(col[0] + "\t" + fingerprintAndXLogP.xlogp + "\t" + "\n");
                    writer.flush();
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException for " + col[0]);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    System.err.println("ExecutionException for " + col[0]);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    System.err.println("Warning: Time limit exceeded for " + col[0]);
                    future.cancel(true);
                }

                } catch (RuntimeException e){
                    System.err.println("Error for: " + line);
                    e.printStackTrace();
                }


            }


            writer.close();

            executorService.shutdown();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each argument is a file or a directory. A directory adds its regular files, one level deep,
     * and any other path is added as given. Each file then holds "key<TAB>xlogp" lines that go
     * into tmp.xlogp_new.
     */
    private void collectXlogP(String[] args) {

        List<Path> files = new ArrayList<>();
        for (String s : args) {
            Path path = Paths.get(s);
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)){

                    for (Path child : directoryStream) {
                        if (Files.isRegularFile(child))
                            files.add(child);
                    }

                } catch (IOException e) {
                    // A directory that cannot be listed ends the method with an unchecked
                    // exception before any database work starts.
                    throw new RuntimeException(e);
                }

            } else
                files.add(path);
        }



        System.out.println("read from files:");
        for (Path file : files) {
            System.out.println(file.toAbsolutePath().toString());
        }
        System.out.println();


        // Two placeholders, filled per row with the 2D key of the InChI and the XLogP value.
        final String insert_xlogp_sql = "INSERT INTO tmp.xlogp_new (inchi_key_1, xlogp) VALUES (?,?)";


            try {


                ChemicalDatabase database = config.getChemDB();

                database.setBioFilter(BioFilter.ALL);


                    try (PooledConnection<Connection> pooled = database.getConnection()) {

                        Connection c = pooled.connection;

                        PreparedStatement insert_xlogp = c.prepareStatement(insert_xlogp_sql);


                        // With auto-commit off, every statement up to the next commit or rollback
                        // belongs to the current chunk's transaction.
                        c.setAutoCommit(false);



                        for (Path file : files) {
                            System.out.println("current file: " + file.toString());

                            List<Structure> structures = new ArrayList<>();

                            // Opened without a charset, so Files uses UTF-8. All structures of the
                            // file are held in memory before inserting.
                            BufferedReader reader = Files.newBufferedReader(file);
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // A line with a missing column or a non-numeric XLogP is logged
                                // and skipped; the first column is passed to InChI as its key,
                                // with no InChI string.
                                try {
                                    String[] cols = line.split(SEP);


                                    InChI inChI = new InChI(cols[0], null);
                                    double xlogp = Double.parseDouble(cols[1]);

                                    structures.add(new Structure(inChI, null, null, xlogp));
                                } catch (Exception e) {
                                    System.err.println("error reading instance " + line);
                                }
                            }

                            // Splits the list into chunks of at most 25000. For example, 60000
                            // structures give [0,25000), [25000,50000) and [50000,60000); the loop
                            // stops when start reaches the size, so an empty file gives no chunk.
                            int end=0;
                            for (int start=0; start < structures.size(); start=end){

                                end = Math.min(structures.size(), start + 25000);
                                List<Structure> sublist = structures.subList(start, end);

                                System.out.println("sublist " + start + " " + end);

                                // commit each chunk at once; if it fails, insert its entries one by one
                                try {
                                    for (Structure structure : sublist) {
                                        InChI inChI = structure.inChI;

                                        insert_xlogp.setString(1, inChI.key2D());
                                        insert_xlogp.setDouble(2, structure.xlogp);
                                        insert_xlogp.execute();

                                    }
                                    c.commit();
                                } catch (SQLException e) {
                                    // Rolling back discards the partial chunk, so the row-by-row
                                    // retry does not meet rows that earlier statements in this
                                    // chunk already inserted. The retry commits each row on its
                                    // own; rows that fail alone are logged and skipped.
                                    c.rollback();
                                    // Each row in the retry commits on its own, so one failing row
                                    // does not undo the others.
                                    c.setAutoCommit(true);
                                    for (Structure structure : sublist) {
                                        InChI inChI = structure.inChI;
                                        insert_xlogp.setString(1, inChI.key2D());
                                        insert_xlogp.setDouble(2, structure.xlogp);
                                        try {
                                            insert_xlogp.execute();
                                        } catch (SQLException e1) {
                                            // The message suggests a duplicate key, but the
                                            // driver's message printed after it gives the actual
                                            // cause.
                                            System.err.println("cannot add " + inChI.key2D() + " Already contained?\n" + e1.getMessage());
                                        }


                                    }
                                    // Auto-commit is turned off again, so the next chunk is one
                                    // transaction as well.
                                    c.setAutoCommit(false);
                                }

                            }



                        }


                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                // Runs after the pooled connection has been given back by try-with-resources.
                database.close();


            } catch (DatabaseException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    /**
     * Expects args[0] to be key<TAB>InChI lines, as retrieve writes them, and args[1] the output
     * file. Each line becomes key, 2D InChI, fingerprint, XLogP and SMILES, the 5 columns that
     * collect reads.
     */
    private void compute(String[] args) {

        try {
            ExecutorService executorService = Executors.newFixedThreadPool(1);

            Path input = Paths.get(args[0]);
            Path output = Paths.get(args[1]);

            BufferedReader reader = Files.newBufferedReader(input, config.getCharset());
            BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset());

            final Fingerprinter fp = config.getFingerprinter();

            // One descriptor instance serves all tasks. A failure to configure it is rethrown
            // unchecked and ends the method before any line is read.
            final XLogPDescriptor xLogPDescriptor = new XLogPDescriptor();
            try {
                xLogPDescriptor.setParameters(new Object[]{true, true});
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }

            // CDK's absolute generator writes canonical, isomeric SMILES; the generator is shared
            // by tasks that run one at a time on the single worker thread.
            final SmilesGenerator smilesGenerator = SmilesGenerator.absolute();


            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0)
                    continue;


                try{




                final String[] col = line.split(SEP);
                // A line without a second column throws ArrayIndexOutOfBoundsException, which the
                // RuntimeException catch below logs before the loop moves on to the next line.
                final String inchi2D = inchi2d(col[1]);


                    InChI inchi = new InChI(null, inchi2D);
                    double mass = inchi.extractFormula().getMass();
                    // Structures with a formula mass above 2000 are reported on standard output
                    // and skipped, so they get no output line; continue moves to the next input
                    // line.
                    if (mass > 2000) {
                        System.out.println("skipping " + col[0] + ": too high mass");
                        continue;
                    }


                // The molecule is parsed and all three values are computed inside the task, so a
                // single one-hour future.get limits the time spent on each structure.
                Future<FingerprintAndXLogP> future = executorService.submit(new Callable<FingerprintAndXLogP>() {
                    @Override
                    public FingerprintAndXLogP call() throws CDKException {
                        final IAtomContainer mol = CliUtils.inchi2mol(inchi2D);

                        boolean[] fingerprint = fp.fingerprintsToBooleans(fp.computeFingerprints(mol));
                        double xlogp = ((DoubleResult) xLogPDescriptor.calculate(mol).getValue()).doubleValue();
                        String smiles = smilesGenerator.create(mol);

                        FingerprintAndXLogP fingerprintAndXLogP = new FingerprintAndXLogP(fingerprint, xlogp, smiles);

                        return fingerprintAndXLogP;
                    }
                });
                try {
                    FingerprintAndXLogP fingerprintAndXLogP = future.get(1, TimeUnit.HOURS);

                    // The fingerprint column lists the set bits as base-36 indices, so bits 0, 10
                    // and 40 give "0,a,14". The flush after each line keeps finished results on
                    // disk if the run stops, which is what --recompute relies on.
                    writer.write(col[0] + SEP + inchi2D + SEP + asString(fingerprintAndXLogP.fp) + SEP + fingerprintAndXLogP.xlogp + SEP + fingerprintAndXLogP.smiles + "\n");
                    writer.flush();
                } catch (InterruptedException e) {
                    System.err.println("InterruptedException for " + col[0]);
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    // Wraps a CDKException or runtime failure thrown in the task; the structure is
                    // logged and left out of the output.
                    System.err.println("ExecutionException for " + col[0]);
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    System.err.println("Warning: Time limit exceeded for " + col[0]);
                    future.cancel(true);
                }

                } catch (RuntimeException e){
                    System.err.println("Error for: " + line);
                    e.printStackTrace();
                }


            }


            writer.close();

            executorService.shutdown();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches the start of the first b, t, m, r, s, f or i layer; inchi2d cuts from there to the
     * end.
     */
    private static Pattern inchi2d = Pattern.compile("/[btmrsfi]");
    private static Pattern protonLayer = Pattern.compile("/p");
    private static Pattern chargeLayer = Pattern.compile("/q");

    // cuts the stereo, isotope and fixed-H layers and removes the proton layer
    private String inchi2d(String inchi) {

        // Everything from the first matching layer on is dropped. For example,
        // ".../h1H/q+1/p-1/t2-/m0/s1" becomes ".../h1H/q+1/p-1" here.
        Matcher m = inchi2d.matcher(inchi);
        if (m.find()) {
            inchi = inchi.substring(0, m.start());
        }


        Matcher pm = protonLayer.matcher(inchi);
        Matcher qm = chargeLayer.matcher(inchi);

        if (pm.find()){ //start /p

            if (qm.find()){  //start /q
                // If /q comes before /p, cutting at /p removes only the proton layer, because
                // later layers are already gone: ".../h1H/q+1/p-1" becomes ".../h1H/q+1". If /p
                // comes first, the text between /p and /q is removed and the charge layer is kept.
                if (qm.start() < pm.start()){
                    inchi = inchi.substring(0,pm.start());
                } else {
                    String left = inchi.substring(0,pm.start());
                    String right = inchi.substring(qm.start(),inchi.length());
                    inchi = left + right;
                }
            } else {
                inchi = inchi.substring(0,pm.start());
            }

        }

        return inchi;
    }

    /**
     * Joins the indices of the true entries in base 36, separated by commas; an all-false or empty
     * array gives an empty string. indiceArrayFromString with radix 36 reverses this.
     */
    private String asString(boolean[] booleans){
        StringJoiner joiner = new StringJoiner(",");
        for (int i=0; i<booleans.length; i++){
            boolean b = booleans[i];
            if (b){
                joiner.add(Integer.toString(i, 36));
            }
        }
        return joiner.toString();
    }

    /**
     * Parses comma-separated indices in the given radix. An empty string is checked first, because
     * splitting it would give one empty token that parseShort rejects. Indices above 32767 ("pa7"
     * in base 36) throw NumberFormatException.
     */
    private short[] indiceArrayFromString(String string, int radix){
        if (string.length() == 0)
            return new short[]{};
        String[] split = string.split(",");
        short[] indices = new short[split.length];
        for (int i=0; i< split.length; i++){
            String s = split[i];
            indices[i] = Short.parseShort(s, radix);
        }

        return indices;
    }

    /**
     * Reads the 5-column files that compute writes, from the same file-or-directory arguments as
     * collectXlogP. For each row it inserts a fingerprint into tmp.fingerprints and sets SMILES
     * and XLogP on the matching tmp.structures row.
     */
    private void collect(String[] args) {


        List<Path> files = new ArrayList<>();
        for (String s : args) {
            Path path = Paths.get(s);
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)){

                    for (Path child : directoryStream) {
                        if (Files.isRegularFile(child))
                            files.add(child);
                    }

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            } else
                files.add(path);
        }



        System.out.println("read from files:");
        for (Path file : files) {
            System.out.println(file.toAbsolutePath().toString());
        }
        System.out.println();


        // The fp_id value 1 is concatenated into the SQL text, so the statement reads VALUES
        // (1,?,?,?) and only key, fingerprint and formula are bound.
        final String insert_fingerprint_sql = "INSERT INTO tmp.fingerprints (fp_id, inchi_key_1, fingerprint, formula) VALUES ("+1+",?,?,?)";
        final String update_structure = "UPDATE tmp.structures SET smiles=?, xlogp=? WHERE inchi_key_1=?";


        try {


            ChemicalDatabase database = config.getChemDB();

            database.setBioFilter(BioFilter.ALL);
            // The configured fingerprint version is given to every ArrayFingerprint built from the
            // parsed indices.
            FingerprintVersion fpVersion = config.getFingerprintVersion();

            try (PooledConnection<Connection> pooled = database.getConnection()){

                Connection c = pooled.connection;

                PreparedStatement insert_fingerprint = c.prepareStatement(insert_fingerprint_sql);
                PreparedStatement update_st = c.prepareStatement(update_structure);


                c.setAutoCommit(false);



                for (Path file : files) {
                    System.out.println("current file: " + file.toString());

                    List<Structure> structures = new ArrayList<>();

                    BufferedReader reader = Files.newBufferedReader(file);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        try {
                            String[] cols = line.split(SEP);


                            // A row must have all 5 columns. A 4-column line from before SMILES
                            // were added fails on cols[4] and is skipped; an empty fingerprint
                            // column gives an empty index array.
                            InChI inChI = new InChI(cols[0], cols[1]);
                            Fingerprint fingerprint = new ArrayFingerprint(fpVersion,indiceArrayFromString(cols[2],36));
                            double xlogp = Double.parseDouble(cols[3]);
                            String smiles = cols[4];

                            structures.add(new Structure(inChI,fingerprint,smiles,xlogp));
                        } catch (Exception e){
                            System.err.println("error reading instance " + line);
                        }
                    }

                    int end=0;
                    for (int start=0; start < structures.size(); start=end){

                        end = Math.min(structures.size(), start + 25000);
                        List<Structure> sublist = structures.subList(start, end);

                        System.out.println("sublist " + start + " " + end);

                        // commit each chunk at once; if it fails, insert its entries one by one
                        try {
                            for (Structure structure : sublist) {
                                // Throws on the first failing statement, which sends the whole
                                // chunk to the rollback and row-by-row retry below.
                                prepareStructure(structure, insert_fingerprint, update_st,c);
                            }
                            c.commit();
                        } catch (SQLException e) {
                            // Rolling back discards the chunk's partial inserts and updates before
                            // retrying row by row, each statement committed on its own. In the
                            // retry, a failing insert or update is logged, and the other statement
                            // for the same row is still attempted.
                            c.rollback();
                            c.setAutoCommit(true);
                            for (Structure structure : sublist) {
                                InChI inChI = structure.inChI;
                                String formula = inChI.extractFormula().formatByHill();
                                short[] fp = structure.fingerprint.toIndizesArray();
                                Short[] objFp = new Short[fp.length];
                                for (int i = 0; i < fp.length; i++) {
                                    objFp[i] = fp[i];
                                }
                                // This array is created outside the per-statement try blocks, so
                                // an SQLException here leaves the method through the outer catch.
                                Array aArray = c.createArrayOf("int2",objFp);


                                insert_fingerprint.setString(1, inChI.key2D());
                                insert_fingerprint.setArray(2, aArray);
                                insert_fingerprint.setString(3, formula);
                                try {
                                    insert_fingerprint.executeUpdate();
                                } catch (SQLException e1){
                                    System.err.println("cannot add " + inChI.key2D() + " Already contained?\n" + e1.getMessage());
                                }


                                update_st.setString(1, structure.smiles);
                                update_st.setDouble(2, structure.xlogp);
                                update_st.setString(3, inChI.key2D());
                                try {
                                    update_st.executeUpdate();
                                } catch (SQLException e1){
                                    System.err.println("cannot update " + inChI.key2D() + " Already contained?\n" + e1.getMessage());
                                }


                            }
                            // Auto-commit is turned off again, so the next chunk runs as one
                            // transaction.
                            c.setAutoCommit(false);
                        }

                    }



                }


            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            database.close();


        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the Hill formula and a SQL int2 array from the fingerprint indices; createArrayOf
     * needs boxed Short objects, hence the copy. It then runs the insert and the update with
     * auto-commit off, so both join the caller's chunk transaction, and lets any SQLException
     * escape so the caller can roll back.
     */
    private void prepareStructure(Structure structure, PreparedStatement insert_fingerprint, PreparedStatement update_st, Connection c) throws SQLException {
        InChI inChI = structure.inChI;
        String formula = inChI.extractFormula().formatByHill();
        short[] fp = structure.fingerprint.toIndizesArray();
        Short[] objFp = new Short[fp.length];
        for (int i = 0; i < fp.length; i++) {
            objFp[i] = fp[i];
        }
        Array aArray = c.createArrayOf("int2",objFp);


        insert_fingerprint.setString(1, inChI.key2D());
        insert_fingerprint.setArray(2, aArray);
        insert_fingerprint.setString(3, formula);
        insert_fingerprint.executeUpdate();


        update_st.setString(1, structure.smiles);
        update_st.setDouble(2, structure.xlogp);
        update_st.setString(3, inChI.key2D());
        update_st.executeUpdate();
    }


    /**
     * Computes a boolean fingerprint from the 2D InChI of each entry. A CDKException is sent to
     * the reporter, and that entry is left out of the list.
     */
    private void computeByCDK(ToolSet tools, Configuration config, Reporter reporter, ArrayList<InChI> inchis) {

        Fingerprinter fp = config.getFingerprinter();

        List<boolean[]> fingerprints = new ArrayList<>();
        for (InChI inChI : inchis) {
            try {

                boolean[] fingerprint = fp.fingerprintsToBooleans(fp.computeFingerprints(CliUtils.inchi2mol(inChI.in2D)));
                fingerprints.add(fingerprint);

            } catch (CDKException e) {
                reporter.error(this, e);
            }
        }


    }


    @Override
    public String getName() {
        return "import-fingerprints-to-database";
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * One parsed input row, kept between reading a file and writing it to the database;
     * collectXlogP fills only inChI and xlogp and leaves fingerprint and smiles null.
     */
    private class Structure {
        InChI inChI;
        Fingerprint fingerprint;
        String smiles;
        double xlogp;

        public Structure(InChI inChI, Fingerprint fingerprint, String smiles, double xlogp) {
            this.inChI = inChI;
            this.fingerprint = fingerprint;
            this.smiles = smiles;
            this.xlogp = xlogp;
        }
    }

    /**
     * Result of one worker task, returned through the Future; smiles is null when computexlogp
     * creates it.
     */
    private class FingerprintAndXLogP {
        private boolean[] fp;
        private double xlogp;
        private String smiles;

        public FingerprintAndXLogP(boolean[] fp, double xlogp, String smiles) {
            this.fp = fp;
            this.xlogp = xlogp;
            this.smiles = smiles;
        }
    }
}
