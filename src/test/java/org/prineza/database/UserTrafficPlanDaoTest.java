/*
 * Tests the repository's plan table on a temporary SQLite file: archiving that survives a reopen,
 * per-user indexes, partial updates, batches made atomic by triggers, upgrades from schema version
 * 1, and reopening shared instances. Each test opens the repository in setUp. Tests that reopen
 * the file assign the result back to mRepository so that tearDown closes the last one opened.
 */
package org.prineza.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.openRepository;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.UserTrafficPlanUpdate;

class UserTrafficPlanDaoTest {
    @TempDir
    Path dir;
    private Path mFile;
    private Repository mRepository;

    @BeforeEach
    void setUp() throws Exception {
        mFile = dir.resolve("prineza.db");
        mRepository = openRepository(mFile);
    }

    @AfterEach
    void tearDown() throws Exception {
        mRepository.close();
    }

    @Test
    void archiveIsCommitted() throws Exception {
        UserTrafficPlan plan = new UserTrafficPlan("p1", "alice", 0L, 30, 1, "noexpire");
        mRepository.addUserTrafficPlan(plan);
        // The traffic changes only in memory after the insert, so a stored 123 proves that archive
        // writes the plan's traffic.
        plan.traffic = 123;
        assertTrue(mRepository.archive(plan));

        // Closing and reopening shows that the archive was committed and not only visible on the
        // old connection.
        mRepository.close();
        mRepository = openRepository(mFile);
        assertTrue(mRepository.getUserPlans("alice").isEmpty());
        List<UserTrafficPlan> all = mRepository.getAllUserPlans("alice");
        assertTrue(all.get(0).archive);
        assertEquals(123, all.get(0).traffic);
    }

    @Test
    void indexesCountUpPerUser() throws Exception {
        // Indexes are counted per user: a1 gets 1, a2 gets 2 and bob's b1 gets 1.
        mRepository.addUserTrafficPlan(new UserTrafficPlan("a1", "alice", 0L, 30, 1, "noexpire"),
                new UserTrafficPlan("b1", "bob", 0L, 30, 1, "noexpire"),
                new UserTrafficPlan("a2", "alice", 0L, 30, 1, "noexpire"));
        // an id that is taken gets a new one
        assertEquals(1, mRepository.addUserTrafficPlan(new UserTrafficPlan("a1", "alice", 0L, 30, 1, "noexpire")));

        // The re-added plan that got a new id takes index 3, after a1 and a2.
        assertEquals(List.of(1, 2, 3), mRepository.getUserPlans("alice").stream().map(p -> p.index).collect(Collectors.toList()));
        assertEquals(1, mRepository.getUserPlans("bob").get(0).index);
    }

    @Test
    void updateTouchesOnlyTheFieldsItSets() throws Exception {
        mRepository.addUserTrafficPlan(new UserTrafficPlan("p1", "alice", 5L, 30, 2, "2099-01-01"));
        // Returns 1 for the one row matched. Only trafficPerMonth changes, while traffic 5 and
        // period 2 keep their stored values.
        assertEquals(1, mRepository.updateUserTrafficPlan(UserTrafficPlanUpdate.newBuilder("p1", "alice").setTrafficPerMonth(40)));
        UserTrafficPlan plan = mRepository.getUserPlans("alice").get(0);
        assertEquals(List.of(5L, 40L, 2L), List.of(plan.traffic, (long) plan.trafficPerMonth, (long) plan.getPeriod()));
        assertEquals("2099-01-01", plan.expireDate);

        // Setters chain, and only the two fields set here change; trafficPerMonth stays 40 from
        // the first update.
        mRepository.updateUserTrafficPlan(UserTrafficPlanUpdate.newBuilder("p1", "alice").setTraffic(7L).setExpireDate("2098-01-01"));
        plan = mRepository.getUserPlans("alice").get(0);
        assertEquals(List.of(7L, 40L, 2L), List.of(plan.traffic, (long) plan.trafficPerMonth, (long) plan.getPeriod()));
        assertEquals("2098-01-01", plan.expireDate);
    }

    @Test
    void failedBatchesLeaveNothingBehind() throws Exception {
        mRepository.addUserTrafficPlan(new UserTrafficPlan("p1", "alice", 0L, 30, 1, "noexpire"));
        // A separate JDBC connection installs triggers straight on the file, so they apply to the
        // repository's own connection too.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + mFile);
             Statement statement = connection.createStatement()) {
            // Any insert for bob aborts, so a batch mixing alice and bob must fail.
            statement.executeUpdate("CREATE TRIGGER no_bob BEFORE INSERT ON user_plans WHEN NEW.username = 'bob' "
                    + "BEGIN SELECT RAISE(ABORT, 'no bob'); END");
            // Any update that sets traffic to 99 aborts, which lets the update and archive batches
            // fail on their second item.
            statement.executeUpdate("CREATE TRIGGER no_99 BEFORE UPDATE ON user_plans WHEN NEW.traffic = 99 "
                    + "BEGIN SELECT RAISE(ABORT, 'no 99'); END");
        }
        UserTrafficPlan used = new UserTrafficPlan("p1", "alice", 99L, 30, 1, "noexpire");
        // p2 is valid but b1 is rejected, so p2 must not be left behind.
        assertThrows(SQLException.class, () -> mRepository.addUserTrafficPlan(
                new UserTrafficPlan("p2", "alice", 0L, 30, 1, "noexpire"), new UserTrafficPlan("b1", "bob", 0L, 30, 1, "noexpire")));
        // The first update alone would succeed. The second one fails, and the first must be
        // undone, so trafficPerMonth stays 30.
        assertThrows(SQLException.class, () -> mRepository.updateUserTrafficPlan(
                UserTrafficPlanUpdate.newBuilder("p1", "alice").setTrafficPerMonth(40),
                UserTrafficPlanUpdate.newBuilder("p1", "alice").setTraffic(99L)));
        // The first archive would succeed, but the second writes traffic 99 and fails, so p1 must
        // stay unarchived with traffic 0.
        assertThrows(SQLException.class, () -> mRepository.archive(new UserTrafficPlan("p1", "alice", 5L, 30, 1, "noexpire"), used));

        // A single p1 row with traffic 0, trafficPerMonth 30 and no archive flag shows that all
        // three failed batches left nothing.
        List<UserTrafficPlan> all = mRepository.getAllUserPlans("alice");
        assertEquals(1, all.size());
        assertEquals(List.of(0L, 30L), List.of(all.get(0).traffic, (long) all.get(0).trafficPerMonth));
        assertFalse(all.get(0).archive);
    }

    @Test
    void failedUpgradeStaysAtVersionOne() throws Exception {
        Path old = dir.resolve("old.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + old);
             Statement statement = connection.createStatement()) {
            // A version-1 table with only two columns, so the upgrade cannot carry its rows over
            // and must fail.
            statement.executeUpdate("CREATE TABLE user_plans (_ID TEXT PRIMARY KEY, username TEXT)");
            statement.execute("PRAGMA user_version = 1");
        }
        assertThrows(SQLException.class, () -> openRepository(old));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + old);
             Statement statement = connection.createStatement();
             ResultSet version = statement.executeQuery("PRAGMA user_version")) {
            // The failed upgrade must leave user_version at 1 so the next open tries again.
            assertEquals(1, version.getInt(1));
            // The upgrade must not leave a table named _temp behind.
            assertFalse(statement.executeQuery("SELECT name FROM sqlite_master WHERE name = '_temp'").next());
        }
    }

    @Test
    void sharedRepositoryOpensAgainAfterItIsClosed() throws Exception {
        // setUp's repository is closed first; tearDown later closes the one assigned below.
        mRepository.close();
        String url = "jdbc:sqlite:" + dir.resolve("shared.db");
        // Opens and closes a repository through the getInstance chain. A second getInstance on the
        // same url must return a usable repository, shown by the add returning 1.
        Repository.getInstance(PrinezaDatabase.getInstance(SqliteConnection.getInstance("prineza", url))).close();
        mRepository = Repository.getInstance(PrinezaDatabase.getInstance(SqliteConnection.getInstance("prineza", url)));
        assertEquals(1, mRepository.addUserTrafficPlan(new UserTrafficPlan("p1", "alice", 0L, 30, 1, "noexpire")));
    }

    @Test
    void upgradeFromVersionOneKeepsTheRows() throws Exception {
        Path old = dir.resolve("old.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + old);
             Statement statement = connection.createStatement()) {
            // Every column of version 1, filled with one row whose values are checked after the
            // upgrade.
            statement.executeUpdate("CREATE TABLE user_plans (_ID TEXT PRIMARY KEY, username TEXT, _index INTEGER, "
                    + "period INTEGER, traffic INTEGER, traffic_per_month INTEGER, expire_date TEXT, archive INTEGER)");
            statement.executeUpdate("INSERT INTO user_plans VALUES ('p1', 'alice', 1, 2, 5, 30, '2099-01-01', 0)");
            statement.execute("PRAGMA user_version = 1");
        }
        // The repository from setUp is closed before mRepository is pointed at the old file.
        mRepository.close();
        mRepository = openRepository(old);

        UserTrafficPlan plan = mRepository.getUserPlans("alice").get(0);
        assertEquals(List.of("p1", "2099-01-01"), List.of(plan.id, plan.expireDate));
        // Index 1, period 2, traffic 5 and trafficPerMonth 30 must survive the upgrade exactly as
        // inserted.
        assertEquals(List.of(1L, 2L, 5L, 30L), List.of((long) plan.index, (long) plan.getPeriod(), plan.traffic, (long) plan.trafficPerMonth));
        // archive writes the archive_date column added by the upgrade
        assertTrue(mRepository.archive(plan));
    }
}
