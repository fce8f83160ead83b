package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.prineza.TestSupport.openRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.database.Repository;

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
        assertEquals("p1", mManager.getActiveUserPlanSync("alice").id);

        List<UserTrafficPlan> all = mManager.getAllPlans("alice", false);
        assertEquals(List.of(1, 2), all.stream().map(p -> p.index).collect(Collectors.toList()));
    }
}
