/*
 * Opens a SQLite database file through DriverManager and keeps one shared connection object. The
 * file lives in a fixed folder picked by operating system, created if missing, and is named after
 * the database name; getInstance reuses the shared object until its connection is closed.
 */
package org.prineza.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.prineza.classes.Util;

public class SqliteConnection extends DatabaseConnection {
    private static SqliteConnection INSTANCE;

    /**
     * The name is used only when a new connection is built; while the current one is open it is
     * returned as is.
     */
    public static SqliteConnection getInstance(String databaseName) throws SQLException {
        if (INSTANCE == null || INSTANCE.getConnection().isClosed()) INSTANCE = new SqliteConnection(databaseName);
        return INSTANCE;
    }

    public static SqliteConnection getInstance(String databaseName, String databaseUrl) throws SQLException {
        if (INSTANCE == null || INSTANCE.getConnection().isClosed()) INSTANCE = new SqliteConnection(databaseName, databaseUrl);
        return INSTANCE;
    }

    public SqliteConnection(String databaseName) throws SQLException {
        this(databaseName, getDatabaseUrl(databaseName));
    }

    public SqliteConnection(String databaseName, String databaseUrl) throws SQLException {
        super(databaseName, databaseUrl);
    }

    @Override
    protected Connection loadDatabaseDriver(String databaseUrl) throws SQLException {
        try {
            return DriverManager.getConnection(databaseUrl);
        } catch (Exception e) {
            // Any exception from DriverManager becomes a SQLException with a fixed message.
            throw new SQLException("Can not create database connection");
        }
    }


    static String getDatabaseUrl(String name) {
        File folder;
        if (Util.isWindows()) {
            folder = new File("D:/java/prineza/db");
        } else {
            folder = new File("/opt/prineza/db/");
        }
        // Creates the folder and any missing parents.
        folder.mkdirs();

        // Example: folder path F and name x give jdbc:sqlite:F/x.db.
        return replace("jdbc:sqlite:?/?.db", new String[]{folder.getPath(), name});
    }

    // Substitutes each "?" in order with the next argument
    private static String replace(String source, String[] args) {
        String text = source;
        for (String arg : args) {
            int index = text.indexOf("?");
            text = text.substring(0, index) + arg + text.substring(index + 1);
        }
        return text;
    }
}
