/*
 * Command-line entry point that takes a username and password, sends log output to the console and
 * to a file, then runs the repairs in order. It first ensures the database exists, then connects
 * to it, then creates or extends the expected tables. The static mainLogger is shared with
 * DatabaseUtils and TableUtils. setupLogging must therefore run before startRepairs, so that their
 * messages get the custom format and reach the file.
 */
package com.jalnero.dbrepairtool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepairTool {

    public static final Logger mainLogger = Logger.getLogger(RepairTool.class.getName());

    public static void main(String[] args) {
        // With fewer than two arguments it prints usage and returns before any logging is set up;
        // arguments beyond the second are ignored.
        if (args.length < 2) {
            System.out.println("Usage: java RepairTool <username> <password>");
            return;
        }

        String username = args[0];
        String password = args[1];

        setupLogging();
        startRepairs(username, password);
    }

    private static void startRepairs(String username, String password) {
        mainLogger.info("RepairTool will try to diagnose the issue, please wait for the command line to close.");
        DatabaseUtils.createDatabase(username, password);

        // If database creation failed, this connect fails and is logged, and no table work runs;
        // otherwise the connection is closed after the tables are handled.
        try (Connection conn = DatabaseUtils.getDatabaseConnection(username, password)) {
            mainLogger.info("Connected to the database.");

            TableUtils.createOrUpdateTables(conn);

        } catch (SQLException e) {
            mainLogger.log(Level.SEVERE, "Database connection refused: " + e.getMessage());
        }
    }

    private static void setupLogging() {
        try {
            Logger rootLogger = Logger.getLogger("");
            Handler[] handlers = rootLogger.getHandlers();

            // Drops the root logger's default console handler only when it is the first handler,
            // so other loggers don't print in the default format.
            if (handlers.length > 0 && handlers[0] instanceof ConsoleHandler) {
                rootLogger.removeHandler(handlers[0]);
            }

            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setFormatter(new CustomLogFormatter());
            mainLogger.addHandler(consoleHandler);

            // The true flag appends, so records from earlier runs are kept; the path is relative
            // to the working directory.
            FileHandler fileHandler = new FileHandler("database_repair.log", true);
            fileHandler.setFormatter(new CustomLogFormatter());
            mainLogger.addHandler(fileHandler);

            // Stops records from also reaching the root handlers, so each message is printed once.
            mainLogger.setUseParentHandlers(false);

        } catch (IOException e) {
            // If the file handler cannot be opened, the console handler stays attached but parent
            // handlers remain enabled, so records also go to any root handlers left.
            mainLogger.log(Level.SEVERE, "Failed to setup logger", e);
        }
    }
}
