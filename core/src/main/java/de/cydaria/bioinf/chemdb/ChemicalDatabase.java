/*
 * Answers structure lookups with SQL on PostgreSQL. Each lookup method builds a statement; query
 * borrows a pooled connection through useConnection and getConnection, binds the parameters and
 * turns each row into a candidate, formula, InChI or fingerprint through a RowReader. The pool is
 * shared state: free holds idle connections, all holds every open one and serves as the lock, and
 * a PooledConnection hands its connection back to free when closed. bioFilter is read each time a
 * statement is built, so setBioFilter affects later lookups. closeConnections empties both lists;
 * connections handed out before that are not taken back, and the next getConnection opens new
 * ones.
 */
package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.fingerid.connection_pooling.PoolFunction;

import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The structure database on PostgreSQL (database "pubchem", schema in core's resources
 * {@code chemdb/schema.sql}): structures with their flags, formulas with their masses and the
 * fingerprints of the structures, stored as the set bits of the default
 * {@link CdkFingerprintVersion} (fp_id 1). A small pool of connections serves the lookups; the
 * bio filter restricts them to structures of biological databases.
 * <p>
 * Settings: de.cydaria.bioinf.fingerid.chemical_db.host (host:port, or host:port/database for
 * another database than "pubchem"),
 * de.cydaria.bioinf.fingerid.chemical_db.user, de.cydaria.bioinf.fingerid.chemical_db.password.
 */
public class ChemicalDatabase extends AbstractChemicalDatabase {
    private static final String DATABASE = "pubchem";
    /**
     * FINGERPRINT_ID selects the rows of the fingerprints table read here, and POOL_SIZE caps how
     * many connections getConnection opens before callers have to wait.
     */
    private static final int FINGERPRINT_ID = 1, POOL_SIZE = 8;
    /**
     * The order of these columns fixes the indices 1 to 5 that compound and fill read; a
     * fingerprint column appended after them becomes index 6.
     */
    private static final String STRUCTURE_COLUMNS = "s.inchi_key_1, s.inchi, s.name, s.smiles, s.flags";

    private final String host, user, password;
    private final Properties connectionProperties;
    /**
     * Idle connections ready for reuse. all lists every open connection, and every change to all,
     * as well as the return of a connection to free, happens while holding the lock on all.
     */
    private final LinkedBlockingQueue<Connection> free = new LinkedBlockingQueue<>();
    private final List<Connection> all = new ArrayList<>();
    private BioFilter bioFilter = BioFilter.ALL;

    public ChemicalDatabase() throws DatabaseException {
        this(PropertyManager.PROPERTIES.getProperty(PropertyManager.PREFIX + "fingerid.chemical_db.host", "127.0.0.1:5432"),
                PropertyManager.PROPERTIES.getProperty(PropertyManager.PREFIX + "fingerid.chemical_db.user", "postgres"),
                PropertyManager.PROPERTIES.getProperty(PropertyManager.PREFIX + "fingerid.chemical_db.password", ""));
    }

    public ChemicalDatabase(String host, String user, String password) throws DatabaseException {
        this(host, user, password, new Properties());
    }

    /**
     * @param connectionProperties further properties of the JDBC connection
     */
    public ChemicalDatabase(String host, String user, String password, Properties connectionProperties) throws DatabaseException {
        this.host = host;
        this.user = user;
        this.password = password;
        this.connectionProperties = connectionProperties;
        // One connection is opened right away and put into the pool, so wrong settings fail here
        // with a DatabaseException rather than at the first lookup.
        free.add(connect());
    }

    /**
     * a database with the same settings and bio filter, and a pool of its own
     */
    public ChemicalDatabase(ChemicalDatabase db) throws DatabaseException {
        // The copy opens its own first connection, and only the bio filter is carried over after
        // that; connectionProperties is the same object, not a copy.
        this(db.host, db.user, db.password, db.connectionProperties);
        this.bioFilter = db.bioFilter;
    }

    private Connection connect() throws DatabaseException {
        final Properties props = new Properties();
        props.putAll(connectionProperties);
        props.setProperty("user", user);
        if (password != null) props.setProperty("password", password);
        try {
            final Connection c = DriverManager.getConnection("jdbc:postgresql://" + (host.contains("/") ? host : host + "/" + DATABASE), props);
            synchronized (all) {
                all.add(c);
            }
            return c;
        } catch (SQLException e) {
            throw new DatabaseException("Cannot connect to the structure database at " + host + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ChemicalDatabase clone() {
        try {
            return new ChemicalDatabase(this);
        } catch (DatabaseException e) {
            // clone cannot throw a checked exception, so a failed connect is wrapped in an
            // unchecked IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public BioFilter getBioFilter() {
        return bioFilter;
    }

    public void setBioFilter(BioFilter bioFilter) {
        this.bioFilter = bioFilter;
    }

    // the pool

    /**
     * A free connection (a new one while the pool has fewer than 8, else the next one given
     * back); closing the pooled connection gives it back.
     */
    public PooledConnection<Connection> getConnection() throws InterruptedException, DatabaseException {
        // poll does not wait. The pool size is checked only when no connection is idle: below 8 a
        // new connection is opened, otherwise take waits for one to be returned.
        Connection c = free.poll();
        if (c == null) {
            final boolean grow;
            synchronized (all) {
                grow = all.size() < POOL_SIZE;
            }
            c = grow ? connect() : free.take();
        }
        // On close, the connection goes back to free only if it is still listed in all, so a
        // connection whose pool was closed or refreshed in the meantime is not reused.
        return new PooledConnection<>(c, p -> {
            synchronized (all) {
                if (all.contains(p.connection)) free.add(p.connection);
            }
        });
    }

    public <R> R useConnection(PoolFunction<Connection, R> function) throws SQLException, IOException, InterruptedException {
        // try-with-resources returns the connection to the pool whether the function returns or
        // throws.
        try (PooledConnection<Connection> c = getConnection()) {
            return function.apply(c);
        }
    }

    /**
     * true if a connection answers within the timeout
     */
    public boolean hasConnection(int timeoutInSeconds) {
        // Every failure, including an interrupt or a failed connect, yields false rather than an
        // exception; after an interrupt the flag is set again for the caller.
        try (PooledConnection<Connection> c = getConnection()) {
            return c.connection.isValid(timeoutInSeconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (SQLException | DatabaseException e) {
            return false;
        }
    }

    /**
     * closes all connections and opens a new one
     */
    public void refresh() throws DatabaseException {
        // Connections borrowed before refresh are closed too, and they are not taken back when
        // their holders release them.
        closeConnections();
        free.add(connect());
    }

    @Override
    public void close() throws IOException {
        closeConnections();
    }

    /**
     * An error while closing one connection is ignored so the rest still get closed. With all
     * emptied, a later getConnection opens new connections, so the object stays usable after
     * close.
     */
    private void closeConnections() {
        synchronized (all) {
            for (Connection c : all) {
                try {
                    c.close();
                } catch (SQLException e) {
                    // closing anyway
                }
            }
            all.clear();
            free.clear();
        }
    }

    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * runs the query with the given parameters (arrays become SQL arrays of varchar)
     */
    private <T> List<T> query(String sql, RowReader<T> reader, Object... parameters) throws DatabaseException {
        try {
            return useConnection(c -> {
                try (PreparedStatement st = c.connection.prepareStatement(sql)) {
                    // JDBC parameters count from 1. A String[] becomes a SQL varchar array, which
                    // the = ANY(?) conditions need; anything else goes through setObject.
                    for (int i = 0; i < parameters.length; ++i) {
                        if (parameters[i] instanceof String[]) {
                            final Array array = c.connection.createArrayOf("varchar", (String[]) parameters[i]);
                            st.setArray(i + 1, array);
                        } else st.setObject(i + 1, parameters[i]);
                    }
                    // All rows are read into the list before the result set and statement close
                    // and the connection returns to the pool.
                    final List<T> rows = new ArrayList<>();
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) rows.add(reader.read(rs));
                    }
                    return rows;
                }
            });
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interrupt is reported as a
            // DatabaseException.
            Thread.currentThread().interrupt();
            throw new DatabaseException(e);
        } catch (DatabaseException e) {
            // A DatabaseException from getting a connection is rethrown as is rather than wrapped
            // in another DatabaseException.
            throw e;
        } catch (SQLException | IOException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * With ONLY_BIO, the condition keeps structures whose flags share a bit with BIOFLAG; flags of
     * 0 never pass. With ALL it is empty. The condition refers to s.flags, so the statement must
     * name its table s. Only the formula lookups and the structure-by-formula lookups append it;
     * the lookups by key or name, and getFlagsByFormula, do not.
     */
    private String bioCondition() {
        return bioFilter == BioFilter.ONLY_BIO ? " AND (s.flags & " + DatasourceService.BIOFLAG + ") != 0" : "";
    }

    /**
     * Null keys are dropped, keys longer than 14 characters are cut to their first 14, and shorter
     * ones are kept as they are, to match the inchi_key_1 column.
     */
    private static String[] keys14(Iterable<String> keys) {
        final List<String> list = new ArrayList<>();
        for (String k : keys) if (k != null) list.add(k.length() > 14 ? k.substring(0, 14) : k);
        return list.toArray(new String[0]);
    }

    private static CompoundCandidate compound(ResultSet rs) throws SQLException {
        final CompoundCandidate c = new CompoundCandidate(new InChI(rs.getString(1), rs.getString(2)));
        fill(c, rs);
        return c;
    }

    private static FingerprintCandidate fingerprintCandidate(ResultSet rs) throws SQLException {
        // Besides the five structure columns, the row must hold the fingerprint array as its sixth
        // column.
        final FingerprintCandidate c = new FingerprintCandidate(new InChI(rs.getString(1), rs.getString(2)), fingerprint(rs.getArray(6)));
        fill(c, rs);
        return c;
    }

    private static void fill(CompoundCandidate c, ResultSet rs) throws SQLException {
        c.setName(rs.getString(3));
        c.setSmiles(rs.getString(4));
        c.setBitset(rs.getLong(5));
    }

    /**
     * The SQL array holds the indices of the set bits; each element is read as a Number and
     * narrowed to short.
     */
    private static Fingerprint fingerprint(Array array) throws SQLException {
        final Object[] values = (Object[]) array.getArray();
        final short[] indizes = new short[values.length];
        for (int i = 0; i < values.length; ++i) indizes[i] = ((Number) values[i]).shortValue();
        return new ArrayFingerprint(CdkFingerprintVersion.getDefault(), indizes);
    }

    // lookups

    @Override
    public List<FormulaCandidate> lookupMolecularFormulas(double ionMass, Deviation deviation, PrecursorIonType ionType) throws DatabaseException {
        // The ion mass is turned into the neutral mass for the ion type, while the window comes
        // from the deviation at the ion mass. With a neutral mass of 180.0634 and a window of
        // 0.005, formulas with exactmass from 180.0584 to 180.0684, both ends included, are
        // returned.
        final double mass = ionType.precursorMassToNeutralMass(ionMass), window = deviation.absoluteFor(ionMass);
        return query("SELECT s.formula FROM formulas s WHERE s.exactmass BETWEEN ? AND ?" + bioCondition(),
                rs -> new FormulaCandidate(MolecularFormula.parse(rs.getString(1))), mass - window, mass + window);
    }

    /**
     * the flags of the formula (union of those of its structures), 0 if it is not in the database
     */
    public long getFlagsByFormula(MolecularFormula formula) throws DatabaseException {
        // Formulas are matched by their Hill notation string; only the first row counts.
        final List<Long> flags = query("SELECT flags FROM formulas WHERE formula = ?", rs -> rs.getLong(1), formula.formatByHill());
        return flags.isEmpty() ? 0L : flags.get(0);
    }

    /**
     * the flags of the structure, 0 if it is not in the database
     */
    public long lookupFlagByInchiKey(String inchiKey) throws DatabaseException {
        // The key is cut to its first block before matching, so a full key and its first block
        // find the same structure.
        final List<Long> flags = query("SELECT flags FROM structures WHERE inchi_key_1 = ?", rs -> rs.getLong(1), keys14(List.of(inchiKey))[0]);
        return flags.isEmpty() ? 0L : flags.get(0);
    }

    public List<CompoundCandidate> lookupStructuresByFormula(MolecularFormula formula) throws DatabaseException {
        return query("SELECT " + STRUCTURE_COLUMNS + " FROM structures s WHERE s.formula = ?" + bioCondition(),
                ChemicalDatabase::compound, formula.formatByHill());
    }

    @Override
    public <T extends Collection<FingerprintCandidate>> T lookupStructuresAndFingerprintsByFormula(MolecularFormula formula, T candidates) throws DatabaseException {
        // Rows are added to the caller's collection, which is then returned. Only fingerprints
        // with fp_id 1 are joined, so a structure without one is not returned.
        candidates.addAll(query("SELECT " + STRUCTURE_COLUMNS + ", f.fingerprint FROM structures s JOIN fingerprints f ON f.inchi_key_1 = s.inchi_key_1"
                + " WHERE f.fp_id = ? AND s.formula = ?" + bioCondition(), ChemicalDatabase::fingerprintCandidate, FINGERPRINT_ID, formula.formatByHill()));
        return candidates;
    }

    @Override
    public List<FingerprintCandidate> lookupFingerprintsByInchis(Iterable<String> inchiKeys) throws DatabaseException {
        return fingerprintsByKeys(inchiKeys);
    }

    /**
     * the query of lookupFingerprintsByInchis; lookupFingerprintsByInchi calls it directly, as
     * subclasses build their lookupFingerprintsByInchis on lookupFingerprintsByInchi
     */
    private List<FingerprintCandidate> fingerprintsByKeys(Iterable<String> inchiKeys) throws DatabaseException {
        // The keys go as one varchar array for = ANY(?), each cut to 14 characters by keys14; an
        // empty key list gives an empty array and no rows.
        return query("SELECT " + STRUCTURE_COLUMNS + ", f.fingerprint FROM structures s JOIN fingerprints f ON f.inchi_key_1 = s.inchi_key_1"
                + " WHERE f.fp_id = ? AND s.inchi_key_1 = ANY(?)", ChemicalDatabase::fingerprintCandidate, FINGERPRINT_ID, keys14(inchiKeys));
    }

    public List<FingerprintCandidate> lookupManyFingerprintsByInchis(Iterable<String> inchiKeys) throws DatabaseException {
        // Goes through lookupFingerprintsByInchis by dynamic dispatch, so an override of that
        // method in a subclass applies here too.
        return lookupFingerprintsByInchis(inchiKeys);
    }

    /**
     * the given structures with their fingerprints (and their name, SMILES and flags from the
     * database); structures not in the database are left out
     */
    public List<FingerprintCandidate> lookupFingerprintsByInchi(Iterable<CompoundCandidate> compounds) throws DatabaseException {
        // Compounds are keyed by their 2D InChI key; of two compounds with the same key only the
        // last is kept, and the database is queried once for all keys.
        final Map<String, CompoundCandidate> byKey = new HashMap<>();
        for (CompoundCandidate c : compounds) byKey.put(c.getInchiKey2D(), c);
        final List<FingerprintCandidate> result = new ArrayList<>();
        for (FingerprintCandidate found : fingerprintsByKeys(byKey.keySet())) {
            // Each result is built from the given compound and the fingerprint found, then its
            // name, SMILES and flags are overwritten with the database values.
            final FingerprintCandidate c = new FingerprintCandidate(byKey.get(found.getInchiKey2D()), found.getFingerprint());
            c.setName(found.getName());
            c.setSmiles(found.getSmiles());
            c.setBitset(found.getBitset());
            result.add(c);
        }
        return result;
    }

    public List<InChI> lookupManyInchisByInchiKeys(Iterable<String> inchiKeys) throws DatabaseException {
        // The cast keeps the String[] as one parameter; without it, the varargs call would take
        // the array itself as the parameter list and bind each key separately.
        return query("SELECT inchi_key_1, inchi FROM structures WHERE inchi_key_1 = ANY(?)", rs -> new InChI(rs.getString(1), rs.getString(2)), (Object) keys14(inchiKeys));
    }

    @Override
    public Fingerprint lookupFingerprintByInChI(InChI inchi) throws DatabaseException {
        // Matches on the 2D key of the InChI and returns null when no fingerprint row exists.
        final List<Fingerprint> fps = query("SELECT fingerprint FROM fingerprints WHERE fp_id = ? AND inchi_key_1 = ?",
                rs -> fingerprint(rs.getArray(1)), FINGERPRINT_ID, inchi.key2D());
        return fps.isEmpty() ? null : fps.get(0);
    }

    @Override
    public List<InChI> findInchiByNames(List<String> names) throws DatabaseException {
        final String[] lower = new String[names.size()];
        // Names are lowercased here with the default locale and compared against lower(name) in
        // SQL, so matching ignores case; the cast below passes the array as a single parameter.
        for (int i = 0; i < lower.length; ++i) lower[i] = names.get(i).toLowerCase();
        return query("SELECT inchi_key_1, inchi FROM structures WHERE lower(name) = ANY(?)", rs -> new InChI(rs.getString(1), rs.getString(2)), (Object) lower);
    }

    /**
     * the set bits of n random fingerprints, relative to the mask (bits outside it left out)
     */
    public ArrayList<short[]> getRandomEntries(int n, MaskedFingerprintVersion mask) throws DatabaseException {
        final ArrayList<short[]> entries = new ArrayList<>();
        // random() with LIMIT picks n rows in random order; fewer come back if the table holds
        // fewer.
        for (Fingerprint fp : query("SELECT fingerprint FROM fingerprints WHERE fp_id = ? ORDER BY random() LIMIT ?", rs -> fingerprint(rs.getArray(1)), FINGERPRINT_ID, n)) {
            final List<Short> relative = new ArrayList<>();
            // Bits the mask leaves out are dropped, and kept ones are replaced by their index
            // within the mask. For example, if the mask kept absolute bits 3, 7 and 10 as relative
            // 0, 1 and 2, a fingerprint with bits 2, 7 and 10 gives [1, 2].
            for (short i : fp.toIndizesArray()) if (mask.hasProperty(i)) relative.add((short) mask.getRelativeIndexOf(i));
            final short[] bits = new short[relative.size()];
            for (int i = 0; i < bits.length; ++i) bits[i] = relative.get(i);
            entries.add(bits);
        }
        return entries;
    }

    /**
     * links every compound to the databases of its flags
     */
    public void annotateCompounds(List<? extends CompoundCandidate> compounds) {
        for (CompoundCandidate c : compounds) {
            // Existing links are cleared first, so repeated calls do not add duplicates. Then each
            // source whose flag bit is set in the compound's bitset adds one DBLink under its
            // realName.
            c.getLinks().clear();
            for (DatasourceService.Sources source : DatasourceService.Sources.values())
                if ((c.getBitset() & source.flag) != 0) c.getLinks().add(new DBLink(source.realName));
        }
    }
}
