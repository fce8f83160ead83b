/*
 * Holds a database name and one JDBC connection that a subclass opens in loadDatabaseDriver during
 * construction; getConnection hands that same connection to callers and close releases it if one
 * was opened.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DatabaseConnection {
    private String dbName;
    private Connection mConnection;

    public DatabaseConnection(String databaseName,String databaseUrl) throws SQLException {
        this.dbName = databaseName;
        this.mConnection = loadDatabaseDriver(databaseUrl);
    }

    protected abstract Connection loadDatabaseDriver(String databaseUrl) throws SQLException;

    public Connection getConnection() {
        return mConnection;
    }

    public String getDbName() {
        return dbName;
    }


    public void close() throws SQLException {
        if(mConnection != null) mConnection.close();
    }
}
