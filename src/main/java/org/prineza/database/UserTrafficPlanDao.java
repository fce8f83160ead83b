/*
 * Reads and writes per-user traffic plans in the user_plans table over one shared JDBC connection.
 * Each write method is synchronized on the DAO; the batch methods add, update and archive switch
 * auto-commit off, commit once after all items, roll the whole batch back on error and restore the
 * caller's auto-commit setting. Reads build UserTrafficPlan objects column by column and can
 * include or skip archived rows.
 */
package org.prineza.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

public class UserTrafficPlanDao implements IUserTrafficPlanDao {
    /**
     * Owned by the database object that created this DAO; closing that database closes this
     * connection.
     */
    private final Connection mConnection;

    public UserTrafficPlanDao(Connection connection){
        this.mConnection = connection;
    }

    @Override
    public synchronized int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException {
        // Saved so the caller's transaction mode is restored in finally.
        boolean oldCommit = mConnection.getAutoCommit();
        int count = 0;
        try {
            mConnection.setAutoCommit(false);

            for (int i=0;i<plans.length;i++){
                UserTrafficPlan p = plans[i];
                boolean success;
                try {
                    // The plan index is computed inside the insert: one more than the highest
                    // index stored for that username, or 1 when the user has none. Example:
                    // existing indexes 1 and 3 give 4.
                    String sql = "INSERT INTO "+ PrinezaDatabase.TrafficConst.TABLE_NAME
                            +" ("+PrinezaDatabase.TrafficConst.ID
                            +","+PrinezaDatabase.TrafficConst.USERNAME
                            +","+PrinezaDatabase.TrafficConst.INDEX
                            +","+PrinezaDatabase.TrafficConst.PERIOD
                            +","+PrinezaDatabase.TrafficConst.TRAFFIC
                            +","+PrinezaDatabase.TrafficConst.TRAFFIC_PER_MONTH
                            +","+PrinezaDatabase.TrafficConst.EXPIRE_DATE
                            +","+PrinezaDatabase.TrafficConst.ARCHIVE+")"+" VALUES(?,?,(SELECT (COALESCE(MAX("+PrinezaDatabase.TrafficConst.INDEX+"),0)+1) FROM "
                            +PrinezaDatabase.TrafficConst.TABLE_NAME+" WHERE "+PrinezaDatabase.TrafficConst.USERNAME+"=?),?,?,?,?,?)";

                    // Username is passed twice, once for the row and once for the index subquery;
                    // archive always starts false.
                    success = DatabaseUtil.executeSql(mConnection,sql, p.id, p.username,p.username,p.getPeriod(),p.traffic,p.trafficPerMonth,p.expireDate,false);
                    if(success) count++;

                } catch (SQLException e){
                    // On an id collision, retry the same plan with a fresh id
                    if(e.getMessage().contains("SQLITE_CONSTRAINT_PRIMARYKEY")){
                        // The new id is written to the caller's plan object, so the caller sees
                        // the id actually stored.
                        p.id = UUID.randomUUID().toString();
                        i--;
                    } else throw e;
                }
            }
            mConnection.commit();
        } catch (SQLException e) {
            // leave none of the batch behind
            mConnection.rollback();
            throw e;
        } finally {
            mConnection.setAutoCommit(oldCommit);
        }
        // Counts plans whose insert reported a row; a retried plan is counted once.
        return count;
    }

    @Override
    public synchronized int updateUserTrafficPlan(UserTrafficPlanUpdate... planUpdates) throws SQLException {
        boolean oldCommit = mConnection.getAutoCommit();
        int count = 0;
        try {
            mConnection.setAutoCommit(false);
            int params = 0;

            // Each update gets its own statement built only from the fields that are not null.
            for (UserTrafficPlanUpdate up : planUpdates){
                // params counts SET items so a comma is written before every item after the first.
                params = 0;
                List<String> values = new ArrayList<>();
                StringBuilder sql = new StringBuilder("UPDATE ").append(PrinezaDatabase.TrafficConst.TABLE_NAME).append(" SET");
                if(up.getTraffic() != null){
                    // Numeric fields are written into the SQL text; only the expire date and the
                    // id are bound, in the order they are added to values.
                    sql.append(" ").append(PrinezaDatabase.TrafficConst.TRAFFIC).append("=").append(up.getTraffic());
                    params++;
                }
                if(up.getTrafficPerMonth() != null){
                    if (params > 0) sql.append(",");
                    sql.append(" ").append(PrinezaDatabase.TrafficConst.TRAFFIC_PER_MONTH).append("=").append(up.getTrafficPerMonth());
                    params++;
                }
                if(up.getExpireDate() != null){
                    if (params > 0) sql.append(",");
                    sql.append(" ").append(PrinezaDatabase.TrafficConst.EXPIRE_DATE).append("=?");
                    values.add(String.valueOf(up.getExpireDate()));
                    params++;
                }
                if(up.getPeriod() != null){
                    if (params > 0) sql.append(",");
                    sql.append(" ").append(PrinezaDatabase.TrafficConst.PERIOD).append("=").append(up.getPeriod());
                    params++;
                }

                // Example: traffic 500 and an expire date give UPDATE user_plans SET traffic=500,
                // expire_date=? WHERE _ID=? with values [date, id].
                sql.append(" WHERE ").append(PrinezaDatabase.TrafficConst.ID).append("=?");
                values.add(String.valueOf(up.getId()));

                // The statement is closed after each update; the transaction stays open until
                // commit.
                try (PreparedStatement statement = mConnection.prepareStatement(sql.toString())){
                    for (int j = 0; j < values.size(); j++) statement.setString(j + 1, values.get(j));
                    int s = statement.executeUpdate();
                    // count includes only updates that matched a row by id.
                    if(s > 0) count++;
                }

            }

            mConnection.commit();
        } catch (SQLException e) {
            // leave none of the batch behind
            mConnection.rollback();
            throw e;
        } finally {
            mConnection.setAutoCommit(oldCommit);
        }
        return count;
    }

    @Override
    public synchronized int deleteUserTrafficPlan(String username, int planIndex) throws SQLException {
        int count = 0;
        String sql = "DELETE FROM "+PrinezaDatabase.TrafficConst.TABLE_NAME+" WHERE "+PrinezaDatabase.TrafficConst.USERNAME+"=? AND "+PrinezaDatabase.TrafficConst.INDEX+"=?";
        // Matches by username and per-user index, the number assigned at insert, not by id.
        boolean s = DatabaseUtil.executeSql(mConnection,sql, username,planIndex);
        if(s) {
            count ++;
            // Commits only when a caller has left auto-commit off; in auto-commit mode the delete
            // is already stored.
            if(!mConnection.getAutoCommit()) mConnection.commit();
        }
        // Returns 1 when any row matched, else 0.
        return count;
    }

    @Override
    public synchronized void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException {
        String sql = "UPDATE "+PrinezaDatabase.TrafficConst.TABLE_NAME+" SET "+PrinezaDatabase.TrafficConst.TRAFFIC+"=? "+
                "WHERE "+PrinezaDatabase.TrafficConst.ID+"=? AND "+PrinezaDatabase.TrafficConst.USERNAME+"=?";
        // Matches on both id and username; the row count is not returned.
        DatabaseUtil.executeSql(mConnection,sql, traffic,plan.id,plan.username);
    }

    @Override
    public List<UserTrafficPlan> getUserPlans(String username) throws SQLException {
        return getAllPlans(username,false);
    }

    @Override
    public List<UserTrafficPlan> getAllUserPlans(String username) throws SQLException {
        return getAllPlans(username,true);
    }

    /**
     * retrieveArchive true drops the archive filter; false adds archive=? bound to false, so only
     * rows stored with archive false are returned.
     */
    private List<UserTrafficPlan> getAllPlans(String username, boolean retrieveArchive) throws SQLException {
        final List<UserTrafficPlan> plans = new ArrayList<>();
        String query = "SELECT * FROM "+ PrinezaDatabase.TrafficConst.TABLE_NAME+" WHERE "+PrinezaDatabase.TrafficConst.USERNAME+"=? "+(retrieveArchive ? "":" AND "+PrinezaDatabase.TrafficConst.ARCHIVE+"=?");
        try (PreparedStatement statement = mConnection.prepareStatement(query)){
            statement.setString(1, username);
            if(!retrieveArchive) statement.setBoolean(2, false);

            try (ResultSet rs = statement.executeQuery()){
                while (rs.next()){
                    UserTrafficPlan p = new UserTrafficPlan();
                    p.id = rs.getString(PrinezaDatabase.TrafficConst.ID);
                    p.username = rs.getString(PrinezaDatabase.TrafficConst.USERNAME);
                    // archive_date is not read into the plan.
                    p.index = rs.getInt(PrinezaDatabase.TrafficConst.INDEX);
                    p.setPeriod(rs.getInt(PrinezaDatabase.TrafficConst.PERIOD));
                    p.traffic = rs.getLong(PrinezaDatabase.TrafficConst.TRAFFIC);
                    p.trafficPerMonth = rs.getInt(PrinezaDatabase.TrafficConst.TRAFFIC_PER_MONTH);
                    p.expireDate = rs.getString(PrinezaDatabase.TrafficConst.EXPIRE_DATE);
                    p.archive = rs.getBoolean(PrinezaDatabase.TrafficConst.ARCHIVE);
                    plans.add(p);
                }
            }
        }
        // Empty list when the user has no matching rows.
        return plans;
    }

    @Override
    public synchronized boolean archive(UserTrafficPlan... plans) throws SQLException {
        boolean oldCommit = mConnection.getAutoCommit();
        mConnection.setAutoCommit(false);
        // One date for the whole batch: today in a fixed time zone, as yyyy-MM-dd text.
        String date = LocalDate.now(ZoneId.of("Asia/Tehran")).format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        int count = 0;
        try {
            for (UserTrafficPlan plan : plans) {
                String sql = "UPDATE " + PrinezaDatabase.TrafficConst.TABLE_NAME +
                        " SET " + PrinezaDatabase.TrafficConst.TRAFFIC + "=?," +
                        PrinezaDatabase.TrafficConst.ARCHIVE+"=?,"+PrinezaDatabase.TrafficConst.ARCHIVE_DATE+"=?"+
                        " WHERE " + PrinezaDatabase.TrafficConst.ID + "=?";
                // Also stores the plan's current traffic value alongside the archive flag and
                // date.
                boolean ex = DatabaseUtil.executeSql(mConnection, sql, plan.traffic,true,date, plan.id);
                if (ex) count++;
            }
            mConnection.commit();
        } catch (SQLException e) {
            // leave none of the batch behind
            mConnection.rollback();
            throw e;
        } finally {
            mConnection.setAutoCommit(oldCommit);
        }
        // True only if every plan's update matched a row; an empty batch gives true.
        return count == plans.length;
    }
}
