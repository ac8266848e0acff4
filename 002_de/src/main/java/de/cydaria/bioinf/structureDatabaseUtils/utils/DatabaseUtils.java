/*
 * Runs SQL for PostgreSQL schema upkeep, either on a connection borrowed from a ChemicalDatabase
 * pool through useConnection or on a Connection the caller already holds. It covers single-value
 * queries, checks that a table exists with enough rows, row counts, plain statements, role grants,
 * and moving a schema's views and tables into another schema. The typed query helpers all go
 * through querySingleResultStatement, and every statement overload, along with the grant and move
 * methods, ends in executeStatement(Connection, String), which logs the SQL before running it.
 */
package de.cydaria.bioinf.structureDatabaseUtils.utils;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.connection_pooling.PoolFunction;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.structureDatabaseUtils.DataType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DatabaseUtils {

    private static final Logger LOG = Logger.getLogger(DatabaseUtils.class);

    /**
     * The query is always passed through String.format, even with no args, so a literal percent
     * sign in it must be written as %%.
     */
    public static Boolean querySingleResultBoolStatement(ChemicalDatabase secondaryDatabase, String query, Object... arg) throws InterruptedException, SQLException, IOException {
        String sql = String.format(query, arg);
        return (Boolean) querySingleResultStatement(secondaryDatabase, sql, DataType.Boolean);
    }

    public static Integer querySingleResultIntStatement(ChemicalDatabase secondaryDatabase, String query, Object... arg) throws InterruptedException, SQLException, IOException {
        String sql = String.format(query, arg);
        return (Integer) querySingleResultStatement(secondaryDatabase, sql, DataType.Int);
    }

    public static String querySingleResultStringStatement(ChemicalDatabase secondaryDatabase, String query, Object... arg) throws InterruptedException, SQLException, IOException {
        String sql = String.format(query, arg);
        return (String) querySingleResultStatement(secondaryDatabase, sql, DataType.String);
    }

    /**
     * Reads only column 1 of the first row, and any further rows are ignored. It returns null when
     * there is no row. By JDBC rules an SQL NULL comes back as false for Boolean and 0 for Int,
     * but as null for String.
     */
    public static Object querySingleResultStatement(ChemicalDatabase secondaryDatabase, String sql, DataType dataType) throws InterruptedException, SQLException, IOException {
        LOG.info("run statement: " + sql);
        return secondaryDatabase.useConnection(pooledConnection -> {
            try (final PreparedStatement s = pooledConnection.connection.prepareStatement(sql)) {
                try (final ResultSet resultSet = s.executeQuery()) {
                    if (resultSet.next()) {
                        if (dataType == DataType.String) {
                            return resultSet.getString(1);
                        } else if (dataType == DataType.Boolean) {
                            return new Boolean(resultSet.getBoolean(1));
                        } else if (dataType == DataType.Int) {
                            return new Integer(resultSet.getInt(1));
                        } else {
                            // Reached only for a DataType other than the three handled above.
                            throw new RuntimeException("unknown datatype");
                        }
                    } else {
                        return null;
                    }
                }
            }
        });
    }

    /**
     * Checks that schema.table exists and holds at least numberOfRows rows. It returns false as
     * soon as the table is missing, so the count query never runs on a missing table.
     */
    public static boolean existsWitMinNumberOfRows(ChemicalDatabase db, final String schema, final String table, final int numberOfRows) throws InterruptedException, SQLException, IOException {
        // The names are lowercased because PostgreSQL stores unquoted identifiers folded to
        // lowercase, and the information_schema comparison below is an exact string match.
        final String _tableName = table.toLowerCase();
        final String _schemaName = schema.toLowerCase();
        return db.useConnection(new PoolFunction<Connection, Boolean>() {
            @Override
            public Boolean apply(PooledConnection<Connection> pooledConnection) throws SQLException, IOException {
                try (final PreparedStatement s = pooledConnection.connection.prepareStatement(
                        String.format("SELECT EXISTS (SELECT 1 FROM information_schema.tables WHERE table_schema = '%s' AND table_name = '%s')", _schemaName, _tableName)
                )) {
                    try (final ResultSet resultSet = s.executeQuery()) {
                        if (resultSet.next()) {
                            if (resultSet.getBoolean(1) == false) return false;
                        } else throw new SQLException("no result");
                    }
                }
                // table exists. Run count query !
                try (final PreparedStatement s = pooledConnection.connection.prepareStatement(
                        String.format("SELECT COUNT(*) FROM ( SELECT 1 FROM %s LIMIT %d ) s", _schemaName + "." + _tableName, numberOfRows)
                )) {
                    try (final ResultSet resultSet = s.executeQuery()) {
                        if (resultSet.next()) {
                            // The LIMIT caps the count at numberOfRows, so equality means at least
                            // that many rows. For example, with numberOfRows 5, a table of 12 rows
                            // counts 5 and gives true, while a table of 3 rows counts 3 and gives
                            // false. A numberOfRows of 0 gives true for any existing table.
                            if (resultSet.getInt(1) == numberOfRows) return true;
                        } else throw new SQLException("no result");
                    }
                }
                // fewer rows than required
                return false;
            }
        });
    }

    /**
     * Joins schema and table with a dot as given, without lowercasing them as
     * existsWitMinNumberOfRows does.
     */
    public static int getNumberOfRows(ChemicalDatabase secondaryDatabase, String schema, String table) throws InterruptedException, SQLException, IOException {
        return getNumberOfRows(secondaryDatabase, schema + "." + table);
    }

    public static int getNumberOfRows(ChemicalDatabase secondaryDatabase, String tableName) throws InterruptedException, SQLException, IOException {
        return secondaryDatabase.useConnection(new PoolFunction<Connection, Integer>() {
            @Override
            public Integer apply(PooledConnection<Connection> pooledConnection) throws SQLException, IOException {
                // Counts every row in full, unlike the capped count in existsWitMinNumberOfRows.
                // An empty result set is reported as an SQLException, not as 0.
                try (final PreparedStatement s = pooledConnection.connection.prepareStatement(String.format("SELECT COUNT(*) FROM %s", tableName))) {
                    try (final ResultSet resultSet = s.executeQuery()) {
                        if (resultSet.next()) {
                            return resultSet.getInt(1);
                        } else throw new SQLException("no result");
                    }
                }
            }
        });
    }

    /**
     * A call with only two arguments binds to the non-varargs overload instead, so its SQL skips
     * String.format and may contain a bare %.
     */
    public static void executeStatement(ChemicalDatabase secondaryDatabase, String query, Object... arg) throws InterruptedException, SQLException, IOException {
        String sql = String.format(query, arg);
        executeStatement(secondaryDatabase, sql);
    }

    public static void executeStatement(Connection connection, String query, Object... arg) throws SQLException {
        String sql = String.format(query, arg);
        executeStatement(connection, sql);
    }

    public static void executeStatement(ChemicalDatabase secondaryDatabase, String sql) throws InterruptedException, SQLException, IOException {
        // useConnection needs a result from the function, so the lambda returns null after running
        // the statement.
        secondaryDatabase.useConnection(pooledConnection -> {
            executeStatement(pooledConnection.connection, sql);
            return null;
        });
    }

    public static void executeStatement(Connection connection, String sql) throws SQLException {
        LOG.info("run statement: " + sql);
        // The statement is closed by try-with-resources, but the connection is left open for the
        // caller or the pool to manage.
        try (final PreparedStatement s = connection.prepareStatement(sql)) {
            s.execute();
        }
    }

    /**
     * The PL/pgSQL DO block lists each table in the lowercased schema from pg_tables. It grants
     * SELECT to the role reader and SELECT, UPDATE and INSERT to writer, so both roles must
     * already exist. The #{schema} placeholder is filled by replaceAll and not by String.format,
     * so the dollar-quoted body needs no escaping.
     */
    public static void grantTableRights(Connection pooledConnection, String schema) throws SQLException {
        executeStatement(pooledConnection,
                ("DO\n" +
                        "$$\n" +
                        "DECLARE\n" +
                        "    row record;\n" +
                        "BEGIN\n" +
                        "    FOR row IN SELECT tablename FROM pg_tables WHERE schemaname = '#{schema}'\n" +
                        "    LOOP\n" +
                        "    \tEXECUTE 'GRANT SELECT ON #{schema}.' || quote_ident(row.tablename) || ' TO reader;';\n" +
                        "    \tEXECUTE 'GRANT SELECT, UPDATE, INSERT ON #{schema}.' || quote_ident(row.tablename) || ' TO writer;';\n" +
                        "    END LOOP;\n" +
                        "END;\n" +
                        "$$;").replaceAll("#\\{schema\\}", schema.toLowerCase()));

        // Table grants alone don't let the roles reach the schema, so USAGE on the schema is
        // granted afterwards.
        DatabaseUtils.grantUsageOnSchema(pooledConnection, schema);
    }


    /**
     * Issues two separate statements, one for writer and then one for reader, each on the schema
     * name as given.
     */
    public static void grantUsageOnSchema(Connection pooledConnection, String schema) throws SQLException {
        executeStatement(pooledConnection, String.format("GRANT USAGE ON SCHEMA %s TO writer", schema));
        executeStatement(pooledConnection, String.format("GRANT USAGE ON SCHEMA %s TO reader", schema));
    }

    /**
     * Creates targetSchema if needed, then moves every view and then every table of sourceSchema
     * into it. Each move first drops any object of the same name in the target. The cascade flag
     * affects only the view drops, so a table drop fails if other objects still depend on that
     * table. pg_views lists only views and pg_tables only tables, so the two loops work on
     * disjoint sets of objects.
     */
    public static void moveTablesAndViews(Connection pooledConnection, String sourceSchema, String targetSchema, boolean cascade) throws SQLException {
        executeStatement(pooledConnection, "CREATE SCHEMA IF NOT EXISTS %s", targetSchema);

        // Lowercased after CREATE SCHEMA because the pg_views and pg_tables lookups compare
        // schemaname as an exact string against the folded catalog names.
        sourceSchema = sourceSchema.toLowerCase();
        targetSchema = targetSchema.toLowerCase();
        // first: move views
        executeStatement(pooledConnection,
                ("DO $$ " +
                        "DECLARE " +
                        "row record; " +
                        "BEGIN " +
                        "FOR row IN SELECT viewname FROM pg_views WHERE schemaname = '#{sourceSchema}' " +
                        "LOOP " +
                        "EXECUTE 'DROP VIEW IF EXISTS #{targetSchema}.' || quote_ident(row.viewname) || '" + (cascade ? " CASCADE" : "") + ";'; " +
                        "EXECUTE 'ALTER VIEW #{sourceSchema}.' || quote_ident(row.viewname) || ' SET SCHEMA #{targetSchema};'; " +
                        "END LOOP; " +
                        "END; $$; ").replaceAll("#\\{sourceSchema\\}", sourceSchema).replaceAll("#\\{targetSchema\\}", targetSchema)
        );
        // then: move tables
        executeStatement(pooledConnection, ("DO $$ " +
                "DECLARE " +
                "    row record; " +
                "BEGIN " +
                "    FOR row IN SELECT tablename FROM pg_tables WHERE schemaname = '#{sourceSchema}' " +
                "    LOOP " +
                "     EXECUTE 'DROP TABLE IF EXISTS #{targetSchema}.' || quote_ident(row.tablename) || ';'; " +
                "        EXECUTE 'ALTER TABLE #{sourceSchema}.' || quote_ident(row.tablename) || ' SET SCHEMA #{targetSchema};'; " +
                "    END LOOP; " +
                "END; $$;").replaceAll("#\\{sourceSchema\\}", sourceSchema).replaceAll("#\\{targetSchema\\}", targetSchema));
    }
}
