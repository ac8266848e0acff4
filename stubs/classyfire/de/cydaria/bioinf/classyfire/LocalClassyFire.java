/*
 * Local replacement of ClassyFire's web service (classyfire.wishartlab.com), which can't be reached
 * from here. It answers the page the command line's train-compound-classes reads,
 * entities/<InChIKey>/ancestors, for the structures of the local structure database: their
 * classes are given by substructure (SMARTS) rules for the classes of a class file in the format
 * of chemont.csv.gz.
 */
package de.cydaria.bioinf.classyfire;

import com.sun.net.httpserver.HttpServer;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyFireFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyfireProperty;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /entities/KEY-.../ancestors on a port of 127.0.0.1: one line
 * {@code <ul>NAME (CHEMONTID:n)</ul>} per class of the structure with the first InChIKey block KEY,
 * in the order of the class file. A structure is in a class if the class's rule matches its SMILES
 * (from the table structures of the database) or if it is in one of the class's descendants.
 * Unknown structures get 404.
 * <p>
 * The folder holds chemont.csv.gz (the classes) and rules.tsv (lines CHEMONTID, tab, SMARTS).
 * Start: {@code LocalClassyFire FOLDER [PORT]} serves until stopped; the database is the default
 * one of {@link ChemicalDatabase#ChemicalDatabase()}.
 */
public class LocalClassyFire implements Closeable {

    private static final Pattern PAGE = Pattern.compile("/entities/([A-Z]{14})-[A-Z]{10}-[A-Z]/ancestors");

    private final ClassyfireProperty[] classes;
    /**
     * the position of each class (by its CHEMONTID number) in classes
     */
    private final Map<Integer, Integer> positions = new HashMap<>();
    private final Map<Integer, SmartsPattern> rules = new HashMap<>();
    private final ChemicalDatabase db;
    private final HttpServer http;

    public LocalClassyFire(Path folder, ChemicalDatabase db, int port) throws IOException {
        final ClassyFireFingerprintVersion version = ClassyFireFingerprintVersion.loadClassyfire(folder.resolve("chemont.csv.gz").toFile());
        this.classes = new ClassyfireProperty[version.size()];
        for (int i = 0; i < classes.length; ++i) {
            classes[i] = version.getMolecularProperty(i);
            positions.put(classes[i].getChemontIdentifier(), i);
        }
        for (String line : Files.readAllLines(folder.resolve("rules.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            final String[] cols = line.split("\t");
            rules.put(Integer.parseInt(cols[0].replace("CHEMONTID:", "")), SmartsPattern.create(cols[1]));
        }
        this.db = db;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            final Matcher m = PAGE.matcher(exchange.getRequestURI().getPath());
            String page = null;
            try {
                if (m.matches()) page = ancestorsPage(m.group(1));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    /**
     * the address to give train-compound-classes (config.json: classyfire.url)
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * the page of the structure with the first InChIKey block key, null if it is not in the
     * database
     */
    private String ancestorsPage(String key) throws IOException {
        final IAtomContainer mol;
        try {
            final String smiles = smiles(key);
            if (smiles == null) return null;
            mol = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        } catch (CDKException | SQLException | InterruptedException e) {
            throw new IOException(e);
        }
        final boolean[] member = new boolean[classes.length];
        for (int i = 0; i < classes.length; ++i) {
            final SmartsPattern rule = rules.get(classes[i].getChemontIdentifier());
            if (rule == null || !rule.matches(mol)) continue;
            for (int k = i; k >= 0; k = positions.getOrDefault(classes[k].getParentId(), -1)) member[k] = true;
        }
        final StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>" + key + "</title></head><body>\n");
        for (int i = 0; i < classes.length; ++i) {
            if (!member[i]) continue;
            page.append(String.format("<ul>%s (CHEMONTID:%07d)</ul>\n",
                    classes[i].getName().replace("'", "&#39;").replace(">", "&gt;"), classes[i].getChemontIdentifier()));
        }
        return page.append("</body></html>\n").toString();
    }

    private String smiles(String key) throws SQLException, InterruptedException, IOException {
        try (PooledConnection<Connection> c = db.getConnection();
             PreparedStatement st = c.connection.prepareStatement("SELECT smiles FROM structures WHERE inchi_key_1 = ?")) {
            st.setString(1, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        db.close();
    }

    public static void main(String... args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.out.println("LocalClassyFire FOLDER [PORT]: serves the ClassyFire classes of the structures of the database for FOLDER/chemont.csv.gz and FOLDER/rules.tsv on 127.0.0.1");
            return;
        }
        final LocalClassyFire server = new LocalClassyFire(Paths.get(args[0]), new ChemicalDatabase(), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
