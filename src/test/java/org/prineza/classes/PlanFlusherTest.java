/*
 * Checks that PlanFlusher keeps plan traffic updates in memory and writes a plan's traffic to the
 * repository only once 50 MB are cached or the plan is no longer valid, with shutdown writing
 * whatever is still held. Three alice plans are seeded at zero traffic. Each plan is then put
 * twice, first at zero and then at its new value.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.prineza.TestSupport.openRepository;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.database.Repository;

class PlanFlusherTest {
    private static final long MB = 1024L * 1024L;
    @TempDir
    Path dir;

    private static UserTrafficPlan plan(String id, long traffic, String expireDate) {
        // Every plan here has trafficPerMonth 30 and period 1, so only the id, traffic and expiry
        // date vary.
        return new UserTrafficPlan(id, "alice", traffic, 30, 1, expireDate);
    }

    private static long traffic(Repository repository, String id) throws Exception {
        // get() throws NoSuchElementException if the id is not stored, which fails the test.
        return repository.getAllUserPlans("alice").stream().filter(p -> p.id.equals(id)).findFirst().get().traffic;
    }

    @Test
    void flushesOnceFiftyMegabytesAreCachedOrThePlanIsNoLongerValid() throws Exception {
        try (Repository repository = openRepository(dir.resolve("prineza.db"))) {
            repository.addUserTrafficPlan(plan("a", 0, "noexpire"), plan("b", 0, "noexpire"), plan("c", 0, "2020-01-01"));
            PlanFlusher flusher = new PlanFlusher(repository);
            flusher.start();
            flusher.put(plan("a", 0, "noexpire"));
            // Plan a reaches 49 MB, which is below the threshold, so it must stay cached until
            // shutdown.
            flusher.put(plan("a", 49 * MB, "noexpire"));
            flusher.put(plan("c", 0, "2020-01-01"));
            // Plan c carries a past date, so it is no longer valid and its 10 bytes are expected
            // to be written even though they are far below 50 MB.
            flusher.put(plan("c", 10, "2020-01-01"));
            flusher.put(plan("b", 0, "noexpire"));
            // Plan b reaches exactly 50 MB, which is enough to trigger a write.
            flusher.put(plan("b", 50 * MB, "noexpire"));
            // Waits up to 100 × 50 ms (5 s) for the background write of b to land.
            for (int i = 0; i < 100 && traffic(repository, "b") == 0; i++) {
                Thread.sleep(50);
            }
            // Plan a is still at zero here, which proves it is held back.
            assertEquals(0, traffic(repository, "a"));
            // shutdown writes what is still below the threshold
            flusher.shutdown();
            // Waits for the writes started by shutdown before reading the final values.
            flusher.awaitTermination();

            assertEquals(50 * MB, traffic(repository, "b"));
            assertEquals(10, traffic(repository, "c"));
            assertEquals(49 * MB, traffic(repository, "a"));
        }
    }
}
