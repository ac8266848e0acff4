/*
 * Carries a checked SQLException inside an unchecked exception; getSqlException returns it, and
 * neither a message nor a cause is set.
 */
package de.cydaria.bioinf.structureDatabaseUtils.exceptions;

import java.sql.SQLException;

public class SQLRuntimeException extends RuntimeException {

    private SQLException sqlException;

    public SQLRuntimeException(SQLException sqlException) {
        this.sqlException = sqlException;
    }

    public SQLException getSqlException() {
        return sqlException;
    }
}
