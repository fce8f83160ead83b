/*
 * Declares storage operations for per-user traffic plans: adding, updating, deleting and archiving
 * plans, setting traffic, and reading a user's plans with or without archived ones. Repository and
 * UserTrafficPlanDao both implement it.
 */
package org.prineza.database;

import java.sql.SQLException;
import java.util.List;

import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

public interface IUserTrafficPlanDao {
    int addUserTrafficPlan(UserTrafficPlan... plans) throws SQLException;
    int updateUserTrafficPlan(UserTrafficPlanUpdate... planUpdates) throws SQLException;
    int deleteUserTrafficPlan(String username, int planIndex) throws SQLException;
    void updateTraffic(UserTrafficPlan plan, long traffic) throws SQLException;

    List<UserTrafficPlan> getUserPlans(String username) throws SQLException;
    List<UserTrafficPlan> getAllUserPlans(String username) throws SQLException;
    boolean archive(UserTrafficPlan... plans) throws SQLException;
}
