/*
 * Opens JDBC connections to a local MySQL server and makes sure one fixed database exists on it. A
 * connection can be opened at server level or to the fixed database. createDatabase lists the
 * server's catalogs over a server-level connection and issues CREATE DATABASE only when the name
 * is absent. Each step opens and closes its own connection through try-with-resources. Failures
 * are logged to the shared RepairTool logger instead of thrown, so callers cannot tell from a
 * return value whether creation succeeded.
 */
package com.jalnero.dbrepairtool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

public class DatabaseUtils {

    private static final String JDBC_URL = "jdbc:mysql://localhost:3306/";
    private static final String DB_NAME = "terry_db";

    /**
     * Selects no schema, so it still connects before the database exists; both the existence check
     * and the create step rely on this.
     */
    public static Connection getServerConnection(String username, String password) throws SQLException {
        return DriverManager.getConnection(JDBC_URL, username, password);
    }

    /**
     * Appending the name selects the database as the connection's default, so unqualified table
     * names resolve inside it.
     */
    public static Connection getDatabaseConnection(String username, String password) throws SQLException {
        return DriverManager.getConnection(JDBC_URL + DB_NAME, username, password);
    }

    /**
     * The name is compared case-sensitively with equals. A connection failure returns false, so
     * createDatabase then attempts creation and logs that attempt's own error.
     */
    private static boolean doesDatabaseExist(String username, String password) {
        try (Connection conn = getServerConnection(username, password);
             ResultSet rs = conn.getMetaData().getCatalogs()) {
            while (rs.next()) {
                if (DB_NAME.equals(rs.getString(1))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            RepairTool.mainLogger.log(Level.SEVERE, "Database check failed: " + e.getMessage());
            return false;
        }
    }

    public static void createDatabase(String username, String password) {
        RepairTool.mainLogger.info("Checking database...");
        if (!doesDatabaseExist(username, password)) {
            RepairTool.mainLogger.info("Database missing, creating...");
            try (Connection conn = getServerConnection(username, password);
                 Statement stmt = conn.createStatement()) {
                String sql = "CREATE DATABASE " + DB_NAME;
                stmt.execute(sql);
                RepairTool.mainLogger.info("Database created.");
            } catch (SQLException e) {
                RepairTool.mainLogger.log(Level.SEVERE, "Database check failed: " + e.getMessage());
            }
        } else {
            RepairTool.mainLogger.info("Database found.");
        }
    }
}
