/*
 * Each test writes a config built by TestSupport.config to JSON in a temporary directory, runs CLI
 * commands with it, and then opens the repository on prineza.db in that directory to check the
 * rows.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.cli;
import static org.prineza.TestSupport.config;
import static org.prineza.TestSupport.openRepository;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.database.Repository;

/**
 * The CLI when no server answers on the config's API port: it works on the database directly.
 */
class CliTest {
    @TempDir
    Path dir;
    private Path mConfigFile;
    private Path mDatabase;

    @BeforeEach
    void setUp() throws Exception {
        mConfigFile = dir.resolve("config.json");
        // Gson writes the config's fields as JSON, so the CLI reads back the same ports and paths
        // that were built here.
        Files.writeString(mConfigFile, new Gson().toJson(config(dir, 1)));
        mDatabase = dir.resolve("prineza.db");
    }

    /**
     * Runs the CLI on the test database.
     */
    private String run(String... args) throws Exception {
        // The test database stays open through a repository for the whole CLI run and is closed
        // afterwards.
        try (Repository ignored = openRepository(mDatabase)) {
            return cli(mConfigFile, args);
        }
    }

    @Test
    void getPlansWithArchiveReadsTheNamedConfig() throws Exception {
        try (Repository repository = openRepository(mDatabase)) {
            UserTrafficPlan plan = new UserTrafficPlan("p1", "alice", 0L, 30, 1, "noexpire");
            repository.addUserTrafficPlan(plan);
            // Archiving p1 means only the archive option can list it.
            repository.archive(plan);
        }
        // The CLI takes both the double-dash and the single-dash option forms.
        String printed = run("--get-plans", "alice", "-get-archive");
        assertTrue(printed.contains("\"id\":\"p1\"") && printed.contains("\"archive\":true"), printed);
    }

    @Test
    void planCommandsWriteTheDatabaseDirectly() throws Exception {
        // Two plans for alice get indexes 1 and 2; the change then selects index 2 and sets
        // trafficPerMonth to 50, as the checks below expect.
        run("--add-plan", "alice", "2099-01-01", "1", "30");
        run("--add-plan", "alice", "2099-01-01", "2", "30");
        run("--change-plan", "alice", "i=2,t=50");
        run("--delete-plan", "alice", "1");
        try (Repository repository = openRepository(mDatabase)) {
            List<UserTrafficPlan> plans = repository.getUserPlans("alice");
            assertEquals(1, plans.size());
            assertEquals(2, plans.get(0).index);
            assertEquals(50, plans.get(0).trafficPerMonth);
        }
        // Deleting the user is expected to archive the remaining plan rather than remove its row.
        run("--delete-user", "alice");
        try (Repository repository = openRepository(mDatabase)) {
            assertTrue(repository.getUserPlans("alice").isEmpty());
            assertTrue(repository.getAllUserPlans("alice").get(0).archive);
        }
    }
}
