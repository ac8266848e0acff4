package de.cydaria.bioinf.fingerid.connection_pooling;

import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Work done with a connection borrowed from a pool.
 */
@FunctionalInterface
public interface PoolFunction<T, R> {

    R apply(PooledConnection<T> connection) throws SQLException, IOException;
}
