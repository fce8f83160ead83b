/*
 * Tests TrafficPlanManager against a temporary SQLite database and a users file that lists alice
 * with a past date. setUp gets the manager through getInstance and points it at that file.
 * tearDown asks getInstance again for the repository and shuts down what it returns. The tests
 * cover indexes of cached plans, a handler for a user without a plan, archiving of invalid plans,
 * and the expire date of a plan that has not started.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.prineza.TestSupport.openRepository;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.Unpooled;
import io.grpc.netty.shaded.io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.database.Repository;
import org.prineza.websocketServer.InboundTrafficPlanHandler;

class TrafficPlanManagerTest {
    @TempDir
    Path dir;
    private Path mUsersFile;
    private Repository mRepository;
    private TrafficPlanManager mManager;

    @BeforeEach
    void setUp() throws Exception {
        mUsersFile = dir.resolve("users");
        Files.writeString(mUsersFile, "alice 2020-01-01\n");
        mRepository = openRepository(dir.resolve("prineza.db"));
        mManager = TrafficPlanManager.getInstance(mRepository);
        // The users file path must be set before plans are resolved, because the last two tests
        // expect the manager to rewrite alice's line in it.
        mManager.setUserFilerPath(mUsersFile.toString());
    }

    @AfterEach
    void tearDown() {
        // shuts down the manager, or a new one for the open repository, and closes the repository
        TrafficPlanManager.getInstance(mRepository).shutdown();
    }

    @Test
    void allPlansKeepTheIndexOfTheCachedPlan() throws Exception {
        mRepository.addUserTrafficPlan(new UserTrafficPlan("p1", "alice", 0L, 30, 1, "noexpire"),
                new UserTrafficPlan("p2", "alice", 0L, 30, 1, "noexpire"));
        // p1, the first valid plan, becomes the active plan, so it is now cached by the manager.
        assertEquals("p1", mManager.getActiveUserPlanSync("alice").id);

        List<UserTrafficPlan> all = mManager.getAllPlans("alice", false);
        // The list must still carry indexes 1 and 2 after p1 was cached, so a cached copy does not
        // lose the index stored in the database.
        assertEquals(List.of(1, 2), all.stream().map(p -> p.index).collect(Collectors.toList()));
    }

    @Test
    void readOfAUserWithoutPlanIsReleasedAndClosed() {
        // copiedBuffer starts with a reference count of 1; reaching 0 shows that the handler
        // released the data it did not pass on.
        ByteBuf data = Unpooled.copiedBuffer(new byte[]{1, 2, 3});
        // bob has no plans in the database, so the handler finds no active plan and is expected to
        // close the channel.
        EmbeddedChannel channel = new EmbeddedChannel(new InboundTrafficPlanHandler("bob", mManager));
        channel.writeInbound(data);
        assertEquals(0, data.refCnt());
        assertFalse(channel.isOpen());
    }

    private static List<String> ids(List<UserTrafficPlan> plans) {
        return plans.stream().map(p -> p.id).collect(Collectors.toList());
    }

    @Test
    void activePlanSkipsAndArchivesInvalidPlans() throws Exception {
        mRepository.addUserTrafficPlan(new UserTrafficPlan("expired", "alice", 0L, 30, 1, "2020-01-01"),
                new UserTrafficPlan("used", "alice", 1024L * 1024L * 1024L, 1, 1, "noexpire"),
                new UserTrafficPlan("valid", "alice", 0L, 30, 1, "noexpire"));
        assertEquals("valid", mManager.getActiveUserPlanSync("alice").id);
        // The assertions after shutdown(false) read what the manager wrote while choosing the
        // active plan.
        mManager.shutdown(false);

        // getUserPlans lists only plans that are not archived, while getAllUserPlans also lists
        // the two archived ones.
        assertEquals(List.of("valid"), ids(mRepository.getUserPlans("alice")));
        assertEquals(List.of("expired", "used", "valid"), ids(mRepository.getAllUserPlans("alice")));
        // The users file is expected to stay unchanged here, since the plan chosen has noexpire.
        assertEquals("alice 2020-01-01", Files.readString(mUsersFile).trim());
    }

    @Test
    void planNotYetStartedGetsItsExpireDateFromToday() throws Exception {
        // With period 2 the plan spans 60 days, so its start is 2098-11-02, which is still in the
        // future. The manager is expected to replace the expire date with today plus 60 days in
        // the Asia/Tehran zone.
        mRepository.addUserTrafficPlan(new UserTrafficPlan("p1", "alice", 0L, 30, 2, "2099-01-01"));
        String expireDate = LocalDate.now(ZoneId.of("Asia/Tehran")).plusDays(60).toString();
        assertEquals(expireDate, mManager.getActiveUserPlanSync("alice").expireDate);
        mManager.shutdown(false);

        assertEquals(expireDate, mRepository.getUserPlans("alice").get(0).expireDate);
        // The new expire date is also written to alice's line in the users file.
        assertEquals("alice " + expireDate, Files.readString(mUsersFile).trim());
    }
}
