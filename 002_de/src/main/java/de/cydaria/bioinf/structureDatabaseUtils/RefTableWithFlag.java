/*
 * Describes a reference table by its schema, name, primary key column and key type, plus a long
 * flag value tied to the table, all in package-private final fields.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

public class RefTableWithFlag {
    final String tableSchema;
    final String tableName;

    //TODO for now only bit flags
    final long flag;

    final String primaryKeyName;
    final boolean keyIsInteger;

    /**
     * The table name comes before the schema here, the reverse of the field order.
     */
    public RefTableWithFlag(String tableName, String tableSchema, long flag, String primaryKeyName, boolean keyIsInteger) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
        this.flag = flag;
        this.primaryKeyName = primaryKeyName;
        this.keyIsInteger = keyIsInteger;
    }
}
