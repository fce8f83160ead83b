package org.prineza.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class Database {
    private final Connection mConnection;

    public Database(DatabaseConnection connection, int version) throws SQLException {
        mConnection = connection.getConnection();
        if (mConnection == null)
            throw new SQLException("connection no established");

        int currentVersion = 0;
        final String versionSql = "PRAGMA user_version";

        try (final Statement st = mConnection.createStatement()) {
            final ResultSet rs = st.executeQuery(versionSql);
            if (rs.next()) currentVersion = rs.getInt("user_version");

            rs.close();

            // A stored version below the requested one upgrades; otherwise tables are created. A
            // new file reads 0, so version 2 calls onUpgrade(0, 2).
            if (version > currentVersion) {
                onUpgrade(mConnection, currentVersion, version);
            } else {
                createTable(mConnection);
            }

            // Skipped if a hook throws, so the old version stays stored.
            final String versionSet = "PRAGMA user_version = " + version;
            st.execute(versionSet);

        }


    }

    protected abstract void createTable(Connection connection) throws SQLException;
    protected abstract void onUpgrade(Connection connection, int from, int to) throws SQLException;

    public Connection getConnection() {
        return mConnection;
    }

    public void close() throws SQLException {
        mConnection.close();
    }
}
