/*
 * Stand-in for net.efabrika.util.DBTablePrinter, a single-class utility that no package registry
 * serves: prints the rows of a ResultSet as a text table on standard output.
 */
package net.efabrika.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBTablePrinter {

    private DBTablePrinter() {
    }

    /**
     * Prints the column labels and all rows, each column as wide as its widest value (NULL for
     * null), framed by +---+ lines, and the number of rows. A scrollable result set is printed from
     * its first row; a forward-only one from its next row on. SQL errors are printed instead.
     */
    public static void printResultSet(ResultSet rs) {
        try {
            if (rs == null) {
                System.err.println("DBTablePrinter: no result set to print");
                return;
            }
            if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) rs.beforeFirst();
            final ResultSetMetaData meta = rs.getMetaData();
            final int columns = meta.getColumnCount();
            final int[] widths = new int[columns];
            final String[] labels = new String[columns];
            for (int c = 0; c < columns; ++c) {
                labels[c] = meta.getColumnLabel(c + 1);
                widths[c] = labels[c].length();
            }
            final List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                final String[] row = new String[columns];
                for (int c = 0; c < columns; ++c) {
                    final Object value = rs.getObject(c + 1);
                    row[c] = value == null ? "NULL" : value.toString();
                    widths[c] = Math.max(widths[c], row[c].length());
                }
                rows.add(row);
            }
            final StringBuilder line = new StringBuilder("+");
            for (int w : widths) {
                final char[] dashes = new char[w + 2];
                Arrays.fill(dashes, '-');
                line.append(dashes).append('+');
            }
            final StringBuilder out = new StringBuilder();
            out.append(line).append('\n');
            appendRow(out, labels, widths);
            out.append(line).append('\n');
            for (String[] row : rows) appendRow(out, row, widths);
            out.append(line).append('\n');
            out.append(rows.size()).append(rows.size() == 1 ? " row" : " rows").append('\n');
            System.out.print(out);
            System.out.flush();
        } catch (SQLException e) {
            System.err.println("DBTablePrinter: could not print the result set: " + e.getMessage());
        }
    }

    private static void appendRow(StringBuilder out, String[] values, int[] widths) {
        out.append('|');
        for (int c = 0; c < values.length; ++c) {
            out.append(' ').append(values[c]);
            for (int k = values[c].length(); k < widths[c]; ++k) out.append(' ');
            out.append(" |");
        }
        out.append('\n');
    }
}
