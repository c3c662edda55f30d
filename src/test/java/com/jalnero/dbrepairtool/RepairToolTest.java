/*
 * Integration tests run RepairTool.main against a live server, then check the log file it writes
 * and the schema of terry_db through information_schema. Each test starts with no terry_db and no
 * log file. The run helper calls main, closes the logger's handlers and then reads the whole log.
 * The sql and columns helpers open their own connections with the same credentials, so a test can
 * alter tables between two runs and inspect the result.
 */
package com.jalnero.dbrepairtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Handler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs RepairTool.main against the MariaDB server that .ci/run starts, as the user that DB_USER
 * and DB_PASSWORD name.
 */
class RepairToolTest {

    private static final String USER = System.getenv("DB_USER");
    private static final String PASSWORD = System.getenv("DB_PASSWORD");
    private static final Path LOG = Path.of("database_repair.log");

    @BeforeEach
    void reset() throws Exception {
        // Handlers left over from an earlier test are closed first, so the log file they hold open
        // can be deleted.
        closeHandlers();
        Files.deleteIfExists(LOG);
        // Dropping terry_db means the first run in each test has to create the database and all
        // its tables.
        sql("DROP DATABASE IF EXISTS terry_db");
    }

    @Test
    void printsUsageWithFewerThanTwoArguments() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The usage line is captured in a buffer, and the finally block restores System.out even
        // if main throws.
        System.setOut(new PrintStream(captured, true));
        try {
            RepairTool.main(new String[]{USER});
        } finally {
            System.setOut(out);
        }
        assertEquals("Usage: java RepairTool <username> <password>", captured.toString().trim());
        // With one argument, main has to stop before it sets up file logging, so no log file
        // appears.
        assertFalse(Files.exists(LOG));
    }

    @Test
    void createsDatabaseAndTablesOnFreshServer() throws Exception {
        String log = run(PASSWORD);
        assertTrue(log.contains("Database created."));
        // columns joins "name type" pairs in column order with commas, so these checks cover both
        // column order and types.
        assertEquals("purchase_id int,product_id int,price int,quantity int", columns("PURCHASES"));
        assertEquals("time datetime,receipt_id int,customer_id int,employee_id int,subtotal int,discount_nr int,"
                + "total int,cash_payment int,card_payments longtext,gift_payments longtext", columns("RECEIPTS"));
        assertEquals("time datetime,transaction_id int,employee_id int,type enum,transaction longtext,total int,"
                + "register varchar", columns("TRANSACTIONS"));
    }

    @Test
    void addsMissingColumnsAndKeepsRowsAndExtraColumns() throws Exception {
        run(PASSWORD);
        // Dropping two columns, adding an unknown one and inserting a row sets up a table that
        // needs repair without losing data.
        sql("ALTER TABLE terry_db.PURCHASES DROP price, DROP quantity, ADD extra INT",
                "INSERT INTO terry_db.PURCHASES (purchase_id, extra) VALUES (7, 8)");
        String log = run(PASSWORD);
        assertTrue(log.contains("Database found."));
        assertTrue(log.contains("Added missing column \"quantity\" to table \"PURCHASES\"."));
        assertTrue(log.contains("Table \"PURCHASES\" repaired."));
        assertTrue(log.contains("Table \"RECEIPTS\" OK."));
        // Missing columns are appended after the existing ones, and the extra column keeps its
        // place.
        assertEquals("purchase_id int,product_id int,extra int,price int,quantity int", columns("PURCHASES"));
        try (Connection conn = DatabaseUtils.getServerConnection(USER, PASSWORD);
             ResultSet rs = conn.createStatement().executeQuery("SELECT purchase_id, extra, price FROM terry_db.PURCHASES")) {
            assertTrue(rs.next());
            // getInt returns 0 for SQL NULL, so the 0 for price holds whether the added column is
            // null or defaults to 0.
            assertEquals("7 8 0", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3));
        }
    }

    @Test
    void looksUpTablesAndColumnsInTerryDbOnly() throws Exception {
        run(PASSWORD);
        // other_db has tables with the same names, including a PURCHASES that has price, so
        // lookups that ignored the schema would see RECEIPTS as present and PURCHASES as complete.
        sql("DROP TABLE terry_db.RECEIPTS", "ALTER TABLE terry_db.PURCHASES DROP price",
                "DROP DATABASE IF EXISTS other_db", "CREATE DATABASE other_db",
                "CREATE TABLE other_db.RECEIPTS (x INT)", "CREATE TABLE other_db.PURCHASES (price INT)");
        try {
            String log = run(PASSWORD);
            assertTrue(log.contains("Table \"RECEIPTS\" created."));
            assertTrue(log.contains("Table \"PURCHASES\" repaired."));
        } finally {
            sql("DROP DATABASE other_db");
        }
    }

    @Test
    void logsEveryRunInOneLineFormatAndAppends() throws Exception {
        run(PASSWORD);
        String log = run(PASSWORD);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of start markers: 2 for two runs.
        assertEquals(2, log.split("RepairTool will try to diagnose", -1).length - 1);
        for (String line : log.split("\n")) {
            // Each line must have the CustomLogFormatter shape with level INFO or SEVERE, so a
            // message that spans lines fails here.
            assertTrue(line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[(INFO|SEVERE)\\] \\S.*"), line);
        }
    }

    @Test
    void logsWrongPasswordAsSevereAndReturns() throws Exception {
        String log = run("wrong-" + PASSWORD);
        assertTrue(log.contains("[SEVERE] Database connection refused: Access denied"));
    }

    private static String run(String password) throws IOException {
        RepairTool.main(new String[]{USER, password});
        // Closing the handlers before reading makes buffered records reach the file.
        closeHandlers();
        return Files.readString(LOG);
    }

    /** main adds a console and a file handler on every call; closing them frees the log file. */
    private static void closeHandlers() {
        for (Handler handler : RepairTool.mainLogger.getHandlers()) {
            RepairTool.mainLogger.removeHandler(handler);
            handler.close();
        }
    }

    private static void sql(String... statements) throws SQLException {
        try (Connection conn = DatabaseUtils.getServerConnection(USER, PASSWORD);
             Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    private static String columns(String table) throws SQLException {
        try (Connection conn = DatabaseUtils.getServerConnection(USER, PASSWORD);
             PreparedStatement stmt = conn.prepareStatement("SELECT GROUP_CONCAT(COLUMN_NAME, ' ', DATA_TYPE ORDER BY ORDINAL_POSITION) "
                     + "FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'terry_db' AND TABLE_NAME = ?")) {
            stmt.setString(1, table);
            try (ResultSet rs = stmt.executeQuery()) {
                // GROUP_CONCAT returns one row even for a missing table, with a null value, so
                // columns then returns null instead of throwing.
                rs.next();
                return rs.getString(1);
            }
        }
    }
}
