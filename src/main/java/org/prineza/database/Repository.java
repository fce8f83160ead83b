/*
 * Process-wide facade over the traffic-plan DAO: each IUserTrafficPlanDao call is forwarded to the
 * DAO of the wrapped PrinezaDatabase. getInstance without arguments builds the chain SQLite
 * connection, database, repository on first use, and close shuts the database and clears the
 * shared instance so the next getInstance builds a fresh one.
 */
package org.prineza.database;

import java.sql.SQLException;
import java.util.List;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

public class Repository implements IUserTrafficPlanDao, AutoCloseable {
    private final PrinezaDatabase mDatabase;
    private static Repository INSTANCE;

    public Repository(PrinezaDatabase database) {
        this.mDatabase = database;
    }

    /**
     * Delegates to the one-argument overload so the new repository is stored as the shared
     * instance.
     */
    public static Repository getInstance() throws SQLException {
        if (INSTANCE == null) {
            PrinezaDatabase db = PrinezaDatabase.getInstance(SqliteConnection.getInstance("prineza"));
            return getInstance(db);
        }
        return INSTANCE;
    }

    /**
     * If an instance already exists, db is ignored and the existing one is returned.
     */
    public static Repository getInstance(PrinezaDatabase db) {
        if (INSTANCE == null) INSTANCE = new Repository(db);
        return INSTANCE;
    }

    @Override
    public int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().addUserTrafficPlan(plans);
    }

    @Override
    public int updateUserTrafficPlan(UserTrafficPlanUpdate... planUpdates) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().updateUserTrafficPlan(planUpdates);
    }

    @Override
    public int deleteUserTrafficPlan(String username, int planIndex) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().deleteUserTrafficPlan(username, planIndex);
    }

    @Override
    public void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException {
        mDatabase.getUserTrafficPlanDao().updateTraffic(plan, traffic);
    }

    @Override
    public List<UserTrafficPlan> getUserPlans(String username) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().getUserPlans(username);
    }

    @Override
    public List<UserTrafficPlan> getAllUserPlans(String username) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().getAllUserPlans(username);
    }

    @Override
    public boolean archive(UserTrafficPlan... plans) throws SQLException {
        return mDatabase.getUserTrafficPlanDao().archive(plans);
    }

    /**
     * Closes the shared connection; since the database and connection singletons both check
     * isClosed, the next getInstance reopens both.
     */
    @Override
    public void close() throws Exception {
        mDatabase.close();
        INSTANCE = null;
    }
}
