/*
 * Defines the user_plans table schema for the traffic-plan store and keeps one shared instance of
 * it. getInstance builds a new instance only when none exists or its connection is closed; the
 * base constructor then creates or upgrades the table, and getUserTrafficPlanDao lazily wraps the
 * same connection in a UserTrafficPlanDao. The version 1 to 2 step rebuilds the table; any other
 * upgrade falls back to creating it.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.prineza.classes.MyLog;

public class PrinezaDatabase extends Database{
    private static MyLog logger = new MyLog(PrinezaDatabase.class);
    /**
     * Shared instance; replaced by getInstance once its connection is closed.
     */
    private static PrinezaDatabase INSTANCE;

    private UserTrafficPlanDao mUserTrafficPlanDao ;

    /**
     * Column names shared by the schema built here and the SQL built in UserTrafficPlanDao.
     */
    public static class TrafficConst{
        public static final String TABLE_NAME = "user_plans";
        public static final String ID = "_ID";
        public static final String USERNAME = "username";
        public static final String INDEX = "_index";
        public static final String TRAFFIC = "traffic";
        public static final String TRAFFIC_PER_MONTH = "traffic_per_month";
        public static final String PERIOD = "period";
        public static final String EXPIRE_DATE = "expire_date";
        public static final String ARCHIVE = "archive";
        public static final String ARCHIVE_DATE = "archive_date";
    }

    /**
     * The connection argument is used only when a new instance is built; otherwise it is ignored
     * and the existing instance is returned, whatever its version.
     */
    public static PrinezaDatabase getInstance(DatabaseConnection connection) throws SQLException {
        if(INSTANCE == null || INSTANCE.getConnection().isClosed()) INSTANCE = new PrinezaDatabase(connection);
        return INSTANCE;
    }

    public static PrinezaDatabase getInstance(DatabaseConnection connection, int version) throws SQLException {
        if(INSTANCE == null || INSTANCE.getConnection().isClosed()) INSTANCE = new PrinezaDatabase(connection, version);
        return INSTANCE;
    }

    /**
     * Defaults to schema version 2.
     */
    public PrinezaDatabase(DatabaseConnection connection) throws SQLException {
        this(connection, 2);
    }

    public PrinezaDatabase(DatabaseConnection connection, int version) throws SQLException {
        super(connection, version);
    }

    @Override
    protected void createTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()){
            // Table creation runs in its own transaction; auto-commit is turned back on in the
            // finally block whether or not it succeeded.
            connection.setAutoCommit(false);
            String trafficTableSql = "CREATE TABLE IF NOT EXISTS "+TrafficConst.TABLE_NAME+" ("+
                    TrafficConst.ID + " TEXT PRIMARY KEY"+
                    ", "+TrafficConst.USERNAME+" TEXT"+
                    ", "+TrafficConst.INDEX+" INTEGER"+
                    ", "+TrafficConst.PERIOD+" INTEGER"+
                    ", "+TrafficConst.TRAFFIC+" INTEGER"+
                    ", "+TrafficConst.TRAFFIC_PER_MONTH+" INTEGER"+
                    ", "+TrafficConst.EXPIRE_DATE+" TEXT"+
                    ", "+TrafficConst.ARCHIVE+" INTEGER"+
                    ", "+TrafficConst.ARCHIVE_DATE+" TEXT"+")";
            statement.executeUpdate(trafficTableSql);
            connection.commit();

        } catch (SQLException e) {
            logger.getLogger().error("Error when creating table ",e);
            // Logged and rethrown so the base constructor stops before writing user_version.
            throw e;
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored){}
        }
    }

    @Override
    protected void onUpgrade(Connection connection, int from, int to) throws SQLException {
        // Only the 1 to 2 step moves data; from 0 (a new file) or any other pair, the table is
        // simply created if missing.
        if(from == 1 && to == 2){
            doUpgrade1to2(connection);
        } else {
            createTable(connection);
        }
    }

    private void doUpgrade1to2(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()){
            connection.setAutoCommit(false);
            // The version 2 layout is built under a temporary name, filled from the old table,
            // then swapped in by drop and rename, all in one transaction.
            String trafficTableSqlTEMP = "CREATE TABLE IF NOT EXISTS "+"_temp"+" ("+
                    TrafficConst.ID + " TEXT PRIMARY KEY"+
                    ", "+TrafficConst.USERNAME+" TEXT"+
                    ", "+TrafficConst.INDEX+" INTEGER"+
                    ", "+TrafficConst.PERIOD+" INTEGER"+
                    ", "+TrafficConst.TRAFFIC+" INTEGER"+
                    ", "+TrafficConst.TRAFFIC_PER_MONTH+" INTEGER"+
                    ", "+TrafficConst.EXPIRE_DATE+" TEXT"+
                    ", "+TrafficConst.ARCHIVE+" INTEGER"+
                    ", "+TrafficConst.ARCHIVE_DATE+" TEXT"+")";

            statement.executeUpdate(trafficTableSqlTEMP);

            // archive_date is not in the column list, so migrated rows get it as NULL.
            String updateSql = "INSERT INTO _temp (_ID,username,_index,period,traffic,traffic_per_month,expire_date,archive) " +
                    "SELECT _ID,username,_index,period,traffic,traffic_per_month,expire_date,archive FROM "+TrafficConst.TABLE_NAME;

            statement.executeUpdate(updateSql);

            String dropTable = "DROP TABLE IF EXISTS "+TrafficConst.TABLE_NAME;
            statement.executeUpdate(dropTable);

            String renameSql = "ALTER TABLE _temp RENAME TO "+TrafficConst.TABLE_NAME;
            statement.executeUpdate(renameSql);

            connection.commit();

        } catch (SQLException e) {
            logger.getLogger().error("Error when creating table ",e);
            // undo the upgrade so that it stays at version 1 and runs again
            connection.rollback();
            throw e;
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored){}
        }

    }

    /**
     * Created on first call and reused afterwards, bound to this instance's connection.
     */
    public IUserTrafficPlanDao getUserTrafficPlanDao(){
        if(mUserTrafficPlanDao == null) mUserTrafficPlanDao = new UserTrafficPlanDao(getConnection());
        return mUserTrafficPlanDao;
    }
}
