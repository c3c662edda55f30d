/*
 * Brings three fixed tables up to an expected set of columns on an open connection. repairTable
 * looks the table up in the metadata. A missing table is created with all of its columns in a
 * single CREATE TABLE. An existing table goes to repairColumns, which matches existing column
 * names case-insensitively and adds each missing column with ALTER TABLE. Column names and type
 * definitions are parallel arrays. Existing column types, extra columns and data are left
 * unchanged. Errors are caught and logged per table, so one failing table does not stop the
 * others.
 */
package com.jalnero.dbrepairtool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public class TableUtils {

    public static void createOrUpdateTables(Connection conn) {
        // Each call's two arrays must have equal length, since index i of the types belongs to
        // index i of the names; the type strings are inserted into the DDL verbatim.
        repairTable(conn, "PURCHASES", new String[]{"purchase_id", "product_id", "price", "quantity"}, new String[]{"INT NOT NULL DEFAULT 0", "INT NOT NULL DEFAULT 0", "INT NOT NULL DEFAULT 0", "INT NOT NULL DEFAULT 0"});
        repairTable(conn, "RECEIPTS", new String[]{"time", "receipt_id", "customer_id", "employee_id", "subtotal", "discount_nr", "total", "cash_payment", "card_payments", "gift_payments"}, new String[]{"DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP", "INT NOT NULL", "INT", "INT NOT NULL", "INT NOT NULL", "INT", "INT NOT NULL", "INT NOT NULL", "JSON", "JSON"});
        repairTable(conn, "TRANSACTIONS", new String[]{"time", "transaction_id", "employee_id", "type", "transaction", "total", "register"}, new String[]{"DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP", "INT NOT NULL", "INT NOT NULL", "ENUM('purchase', 'writeoff', 'return', 'loss')", "JSON NOT NULL", "INT NOT NULL", "VARCHAR(64)"});
    }

    private static void repairTable(Connection connection, String tableName, String[] requiredColumns, String[] columnTypes) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            boolean tableExists;
            // Any returned row counts as existing; the search is limited to the connection's
            // current catalog, so same-named tables in other databases are ignored.
            try (ResultSet tables = metaData.getTables(connection.getCatalog(), null, tableName, null)) {
                tableExists = tables.next();
            }

            // If table does not already exist
            if (!tableExists) {
                String sql = "CREATE TABLE " + tableName + " (";
                for (int i = 0; i < requiredColumns.length; i++) {
                    // For PURCHASES this builds "CREATE TABLE PURCHASES (purchase_id INT NOT NULL
                    // DEFAULT 0, ..., quantity INT NOT NULL DEFAULT 0, " before the trailing
                    // separator is trimmed.
                    sql += requiredColumns[i] + " " + columnTypes[i] + ", ";
                    // These per-column messages are logged before the CREATE TABLE statement runs.
                    RepairTool.mainLogger.info("Added missing column \"" + requiredColumns[i] + "\" to table \"" + tableName + "\".");
                }
                sql = sql.substring(0, sql.length() - 2); // make sure we remove the last excess ", "
                sql += ")";

                try (Statement stmt = connection.createStatement()) {
                    stmt.executeUpdate(sql);
                    RepairTool.mainLogger.info("Table \"" + tableName + "\" created.");
                }
                // A freshly created table already has every column, so the column check is
                // skipped.
                return;
            }

            RepairTool.mainLogger.info("Table \"" + tableName + "\" found. Checking columns...");
            if (repairColumns(connection, tableName, requiredColumns, columnTypes)) {
                RepairTool.mainLogger.info("Table \"" + tableName + "\" repaired.");
            } else {
                RepairTool.mainLogger.info("Table \"" + tableName + "\" OK.");
            }

        } catch (SQLException e) {
            RepairTool.mainLogger.log(Level.SEVERE, "Table \"" + tableName + "\" check failed: " + e.getMessage());
        }
    }

    /**
     * Returns true when at least one column was added. Matched entries in requiredColumns are set
     * to null in place, so the caller's array is changed. createOrUpdateTables passes a new array
     * on each call.
     */
    private static boolean repairColumns(Connection connection, String tableName, String[] requiredColumns, String[] columnTypes) {
        boolean broken = false;
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            ResultSet columns = metaData.getColumns(connection.getCatalog(), null, tableName, null);

            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");

                for (int i = 0; i < requiredColumns.length; i++) {
                    // The null check skips entries already matched. For example, if PURCHASES has
                    // columns purchase_id and PRICE, entries 0 and 2 become null, leaving
                    // product_id and quantity to add.
                    if (requiredColumns[i] != null && requiredColumns[i].equalsIgnoreCase(columnName)) {
                        requiredColumns[i] = null;
                        break;
                    }
                }
            }
            columns.close();

            // Unmatched entries keep their index, so columnTypes[i] still pairs with them; new
            // columns are added in array order.
            for (int i = 0; i < requiredColumns.length; i++) {
                if (requiredColumns[i] != null) {
                    String sql = "ALTER TABLE " + tableName + " ADD " + requiredColumns[i] + " " + columnTypes[i];
                    // A failing ALTER jumps to the catch, skipping the later missing columns; the
                    // result is then true only if an earlier column was added.
                    try (Statement stmt = connection.createStatement()) {
                        stmt.executeUpdate(sql);
                        RepairTool.mainLogger.info("Added missing column \"" + requiredColumns[i] + "\" to table \"" + tableName + "\".");
                        broken = true;
                    }
                }
            }

        } catch (SQLException e) {
            RepairTool.mainLogger.log(Level.SEVERE, "Table \"" + tableName + "\" check failed: " + e.getMessage());
        }
        return broken;
    }
}
