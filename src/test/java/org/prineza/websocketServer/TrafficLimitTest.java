/*
 * Runs the tunnel server with traffic limiting on against an echo destination and checks byte
 * counting, the move to a user's next plan, the online-user report and the gRPC plan API. setUp
 * writes a users file and a plans folder with one JSON plan array per user, then opens the
 * repository and starts the server, which imports those plans. The tunnel helper upgrades a
 * connection and sends one SSH version line, which the echo returns, so each tunnel costs a known
 * number of bytes each way. The first test closes the server before it reads the users file and
 * the database back, and tearDown closes the server and the echo after every test.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.cli;
import static org.prineza.TestSupport.config;
import static org.prineza.TestSupport.openRepository;
import static org.prineza.TestSupport.request;
import static org.prineza.TestSupport.startServer;
import static org.prineza.TestSupport.wstunnelRequest;

import com.google.gson.Gson;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.ApiGrpc;
import org.prineza.ApiOuterClass;
import org.prineza.TestSupport.Echo;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.PrinezaConfig;

/**
 * The server with limitTraffic on: plans imported from the plans folder into a test database.
 */
class TrafficLimitTest {
    /**
     * One gibibyte in bytes; plans a1 and c1 start at GB - 5 used bytes with trafficPerMonth 1, so
     * one short message takes them past the amount the test expects to archive them at.
     */
    private static final long GB = 1024L * 1024L * 1024L;
    /**
     * A 21-byte SSH version line; the echo sends it back unchanged, so a tunnel counts 21 bytes in
     * each direction.
     */
    private static final byte[] HELLO = "SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII);
    @TempDir
    Path dir;
    private Echo mEcho;
    private PrinezaConfig mConfig;
    /**
     * The database file; the first test reopens it after closing the server to inspect stored
     * plans.
     */
    private Path mDatabase;
    private WebsocketServerNetty mServer;

    @BeforeEach
    void setUp() throws Exception {
        mEcho = new Echo();
        // Four users and none expires; bob gets no plans file, so he has no plan and is expected
        // to be refused.
        Files.writeString(dir.resolve("users"), "alice noexpire\nbob noexpire\ncarol noexpire\ndave noexpire\n");
        // Plans without a traffic field, such as a2 and d1, start at zero used bytes, which is why
        // a2 ends up holding only the reply's 21 bytes.
        Path plans = Files.createDirectory(dir.resolve("plans"));
        // alice: one plan a few bytes below its limit, then one that has not started yet
        Files.writeString(plans.resolve("alice.json"), "[{\"id\":\"a1\",\"username\":\"alice\",\"traffic\":" + (GB - 5)
                + ",\"trafficPerMonth\":1,\"period\":1,\"expireDate\":\"noexpire\"},"
                + "{\"id\":\"a2\",\"username\":\"alice\",\"trafficPerMonth\":30,\"period\":1,\"expireDate\":\"2099-01-01\"}]");
        // Carol's only plan is nearly used up, so after it nothing remains and her tunnel is
        // expected to be closed.
        Files.writeString(plans.resolve("carol.json"), "[{\"id\":\"c1\",\"username\":\"carol\",\"traffic\":" + (GB - 5)
                + ",\"trafficPerMonth\":1,\"period\":1,\"expireDate\":\"noexpire\"}]");
        // Dave has a single fresh plan with ample traffic, used by the online-users and API tests.
        Files.writeString(plans.resolve("dave.json"),
                "[{\"id\":\"d1\",\"username\":\"dave\",\"trafficPerMonth\":30,\"period\":1,\"expireDate\":\"noexpire\"}]");
        mConfig = config(dir, mEcho.port());
        mConfig.limitTraffic = true;
        mDatabase = dir.resolve("prineza.db");
        // The repository is opened at the path the first test reopens later, and before the server
        // starts.
        openRepository(mDatabase);
        mServer = startServer(mConfig);
    }

    @AfterEach
    void tearDown() throws Exception {
        mServer.close();
        mEcho.close();
    }

    /**
     * Fails the test unless the upgrade answers 101; the caller then reads either the echoed line
     * or end of stream.
     */
    private Socket tunnel(String username) throws Exception {
        Socket socket = new Socket("127.0.0.1", mConfig.listenPort);
        assertTrue(request(socket, wstunnelRequest("username: " + username + "\r\n")).startsWith("HTTP/1.1 101"));
        socket.getOutputStream().write(HELLO);
        return socket;
    }

    @Test
    void trafficIsCountedAndUsedUpPlansAreReplaced() throws Exception {
        try (Socket bob = new Socket("127.0.0.1", mConfig.listenPort)) {
            // No plan for bob, so the upgrade is answered 406 instead of 101.
            assertTrue(request(bob, wstunnelRequest("username: bob\r\n")).startsWith("HTTP/1.1 406"));
        }
        try (Socket alice = tunnel("alice")) {
            // the request uses up a1; the reply is counted on a2
            assertEquals(HELLO.length, alice.getInputStream().readNBytes(HELLO.length).length);
        }
        try (Socket carol = tunnel("carol")) {
            // With c1 used up and no other plan, the server closes the tunnel, so read returns -1.
            assertEquals(-1, carol.getInputStream().read());
        }
        // Closing the server comes before reading the users file and the database, which the
        // assertions below depend on.
        mServer.close();

        // Starting a2, whose period is 1, sets alice's expiry to today in the Asia/Tehran zone
        // plus 30 days, in the users file and on the plan.
        String expireDate = LocalDate.now(ZoneId.of("Asia/Tehran")).plusDays(30).toString();
        assertEquals("alice " + expireDate, Files.readAllLines(dir.resolve("users")).get(0));
        try (Repository repository = openRepository(mDatabase)) {
            List<UserTrafficPlan> alice = repository.getAllUserPlans("alice");
            assertEquals(2, alice.size());
            // a1 starts at GB - 5 and takes the 21 request bytes, giving GB + 16, so it is
            // archived with at least GB.
            assertTrue(alice.get(0).archive && alice.get(0).traffic >= GB);
            // a2 counts only the 21 reply bytes sent after a1 ran out.
            assertEquals(HELLO.length, alice.get(1).traffic);
            assertEquals(expireDate, alice.get(1).expireDate);
            assertTrue(repository.getAllUserPlans("carol").get(0).archive);

            // the plans folder is imported once
            TrafficPlanManager manager = TrafficPlanManager.getInstance(repository);
            // A second initialize on the same repository reads the plans folder again, and the
            // count below must stay at 2.
            manager.initialize(mConfig.usersFilePath, mConfig.userTrafficPlansDir);
            assertEquals(2, repository.getAllUserPlans("alice").size());
            manager.shutdown(false);
        }
    }

    @Test
    void onlineUsersAreCounted() throws Exception {
        // Both tunnels stay open while the CLI runs; reading each echo confirms both were upgraded
        // before the count.
        try (Socket alice = tunnel("alice"); Socket dave = tunnel("dave")) {
            alice.getInputStream().readNBytes(HELLO.length);
            dave.getInputStream().readNBytes(HELLO.length);
            Path configFile = dir.resolve("config.json");
            // The CLI takes a config file path, so the current config, including the chosen ports,
            // is written as JSON first.
            Files.writeString(configFile, new Gson().toJson(mConfig));
            // With a username the command prints that user's count and without one it prints all,
            // each as name:count; the joined output is sorted so print order does not matter.
            String printed = cli(configFile, "--online-users", "alice") + cli(configFile, "--online-users");
            assertEquals(List.of("alice:1", "alice:1", "dave:1"), printed.lines().sorted().toList());
        }
    }

    /**
     * Fails on an unsuccessful response, with its message as the failure text; on success the
     * message is a JSON array of plans.
     */
    private static UserTrafficPlan[] plans(ApiOuterClass.Response response) {
        assertTrue(response.getSuccess(), response.getMessage());
        return new Gson().fromJson(response.getMessage(), UserTrafficPlan[].class);
    }

    @Test
    void apiManagesPlansAndStopsTheServer() throws Exception {
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", mConfig.apiListenPort).usePlaintext().build();
        ApiGrpc.ApiBlockingStub api = ApiGrpc.newBlockingStub(channel);
        ApiOuterClass.GetPlansRequest dave = ApiOuterClass.GetPlansRequest.newBuilder().setUsername("dave").build();
        try {
            // Adds d2 with period 2 and d3 with period 1, both expiring far in the future, behind
            // d1; getPlans then lists three plans.
            assertTrue(api.addPlan(ApiOuterClass.AddPlanRequest.newBuilder().setId("d2").setUsername("dave")
                    .setExpireDate("2099-01-01").setPeriod(2).setTrafficPerMoth(10).build()).getSuccess());
            assertTrue(api.addPlan(ApiOuterClass.AddPlanRequest.newBuilder().setId("d3").setUsername("dave")
                    .setExpireDate("2099-01-01").setPeriod(1).setTrafficPerMoth(10).build()).getSuccess());
            assertEquals(3, plans(api.getPlans(dave)).length);

            // i=0 the active plan, i=2 the second plan, i=-1 the traffic of all plans
            assertTrue(api.changePlan(ApiOuterClass.ChangePlanRequest.newBuilder().setUsername("dave").setIndex(0)
                    .setPeriod(3).build()).getSuccess());
            assertTrue(api.changePlan(ApiOuterClass.ChangePlanRequest.newBuilder().setUsername("dave").setIndex(2)
                    .setExpireDate("2098-01-01").build()).getSuccess());
            assertTrue(api.changePlan(ApiOuterClass.ChangePlanRequest.newBuilder().setUsername("dave").setIndex(-1)
                    .setTrafficPerMoth(40).build()).getSuccess());
            UserTrafficPlan[] changed = plans(api.getPlans(dave));
            // Index 0 gave d1 period 3, while d2 and d3 keep their periods 2 and 1.
            assertEquals(List.of(3, 2, 1), List.of(changed[0].getPeriod(), changed[1].getPeriod(), changed[2].getPeriod()));
            // Index 2 changed the expiry of d2, the second entry, and d3 keeps its own.
            assertEquals("2098-01-01", changed[1].expireDate);
            assertEquals("2099-01-01", changed[2].expireDate);
            // Index -1 set trafficPerMonth to 40 on all three plans.
            assertTrue(List.of(changed).stream().allMatch(p -> p.trafficPerMonth == 40));

            // Deleting by index 3 removes one plan and leaves two.
            assertTrue(api.deletePlan(ApiOuterClass.DeletePlanRequest.newBuilder().setUsername("dave").setIndex(3).build()).getSuccess());
            assertEquals(2, plans(api.getPlans(dave)).length);
            // Deleting the user archives its plans: the normal lookup then returns none and the
            // archive lookup returns both, each with archive set.
            assertTrue(api.deleteUser(ApiOuterClass.DeleteUserRequest.newBuilder().setUsername("dave").build()).getSuccess());
            assertEquals(0, plans(api.getPlans(dave)).length);
            UserTrafficPlan[] archived = plans(api.getPlans(dave.toBuilder().setRetrieveArchive(true).build()));
            assertTrue(archived.length == 2 && archived[0].archive && archived[1].archive);

            // No tunnel is open in this test, so the online-user list is empty.
            assertEquals("", api.getOnlineUsers(ApiOuterClass.GetOnlineUsersRequest.newBuilder().build()).getMessage());
            assertTrue(api.getThreadCont(ApiOuterClass.ThreadCountRequest.newBuilder().build()).getMessage()
                    .matches("Thread count = \\d+"));
            // The channel is shut down in finally, even if an assertion above fails.
            api.shutdown(ApiOuterClass.ShutdownRequest.newBuilder().build());
        } finally {
            channel.shutdownNow();
        }
        // Polls up to 50 times: a successful connect holds 100 ms, and a refused one ends the
        // loop, showing the listening socket is closed within about 5 seconds.
        boolean refused = false;
        for (int i = 0; i < 50 && !refused; i++) {
            try (Socket ignored = new Socket("127.0.0.1", mConfig.listenPort)) {
                Thread.sleep(100);
            } catch (IOException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }
}
