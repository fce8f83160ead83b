package org.prineza.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.openRepository;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.UserTrafficPlan;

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
        plan.traffic = 123;
        assertTrue(mRepository.archive(plan));

        mRepository.close();
        mRepository = openRepository(mFile);
        assertTrue(mRepository.getUserPlans("alice").isEmpty());
        List<UserTrafficPlan> all = mRepository.getAllUserPlans("alice");
        assertTrue(all.get(0).archive);
        assertEquals(123, all.get(0).traffic);
    }
}
