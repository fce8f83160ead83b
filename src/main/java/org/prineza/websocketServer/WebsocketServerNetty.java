package org.prineza.websocketServer;

import com.google.gson.Gson;

import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.netty.bootstrap.ServerBootstrap;
import io.grpc.netty.shaded.io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.EventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.FixedRecvByteBufAllocator;
import io.grpc.netty.shaded.io.netty.channel.ServerChannelRecvByteBufAllocator;
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpObjectAggregator;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpServerCodec;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prineza.ApiGrpc;
import org.prineza.ApiOuterClass;
import org.prineza.api.ApiServer;
import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.User;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.Util;
import org.prineza.database.Repository;
import org.prineza.websocketServer.configs.PrinezaConfig;
import org.prineza.websocketServer.configs.WebsocketConfig;
import org.prineza.websocketServer.configs.WsTunnelConfig;

public class WebsocketServerNetty {

    private static final String APP_VERSION = "2.0.10";
    private static final int DEFAULT_API_PORT = 8282;

    /**
     * Set by the first close call so that later calls return at once; the shutdown hook and the
     * uncaught-exception handler can both reach close.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    /**
     * Single-threaded group that only accepts connections; the worker group below runs every
     * accepted child channel, and its size comes from threadCount.
     */
    private final EventLoopGroup mServerLoopGroup;
    private final EventLoopGroup mWorkerLoopGroup;
    private final ServerBootstrap mServerBootstrap;
    /**
     * Assigned only after bind succeeds, so it stays null if start fails or returns early; close
     * checks for that.
     */
    private Channel mServerChannel;
    private final PrinezaConfig mConfig;
    /**
     * Whole-array snapshot that is replaced, never edited in place, when the users file changes;
     * each connection keeps the array that was current when it was accepted.
     */
    private volatile User[] mUsers;
    /**
     * Modification time of the users file as last read. initChannel reloads whenever the file's
     * current time differs from it, and a reset to 0 forces a reload on the next connection.
     */
    private volatile long mLastUsersFileModified;
    /**
     * Used as usersFilePath when the config leaves that field out; the value depends on whether
     * the host is Windows.
     */
    private static final String USERS_FILE_PATH = getUsersFilePath();
    private static final String CONFIG_FILE_PATH = getConfigFilePath();
    private static final Map<String, String> mProtocolConfigPath = new HashMap<>();
    /**
     * Stays null unless limitTraffic is on and start initialised it; ClientTransportManager
     * receives whatever value it has.
     */
    private TrafficPlanManager mTrafficPlanManager;
    /**
     * Created after the listener is bound, so the management API is reachable only while the
     * WebSocket port is open.
     */
    private ApiServer mApiServer;

    private static final MyLog logger;

    static {
        // init with default protocol trojan / trojan-go config path
        mProtocolConfigPath.put("trojan", "/etc/trojan/config.json");
        mProtocolConfigPath.put("trojan-go", "/etc/trojan-go/config.json");
        logger = new MyLog(WebsocketServerNetty.class);
    }

    /**
     * Default config location, used unless -config supplies another path; the path chosen depends
     * on the host OS.
     */
    private static String getConfigFilePath() {
        if (Util.isWindows()) {
            return "D:/java/websocket_config";
        } else {
            return "/etc/opt/prineza/config";
        }
    }

    private static String getUsersFilePath() {
        if (Util.isWindows()) {
            return "D:/java/users";
        } else {
            return "/etc/acc-expire/users";
        }
    }

    /**
     * Options are read left to right into flags. Afterwards at most one management action runs, or
     * the server starts. -h and -v exit immediately. Every option that needs a value exits with
     * status 1 when the value is missing or starts with "-".
     */
    public static void main(String[] args) {
        String configFilePath = CONFIG_FILE_PATH;
        boolean runServer = true;
        String username = null;
        String expireDate = null;
        boolean addPlan = false;
        int period = 1;
        int trafficPerMonth = 30;
        boolean deleteUser = false;
        boolean changePlan = false;
        int planIndex = 0;
        boolean shutdown = false;
        boolean deletePlan = false;
        boolean getPlan = false;
        boolean retrieveArchive = false;
        boolean onlineUsers = false;
        boolean threads = false;
        // Unrecognised arguments are skipped silently. If no arguments are given, or none of them
        // selects an action, runServer stays true and the server starts.
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                String command = args[i];
                // Exits before any later option is read, so "-config f -h" also only prints help.
                if (Objects.equals("-h", command)) {
                    showHelp();
                    runServer = false;

                    System.exit(0);
                    return;
                } else if (Objects.equals("-v", command)) {
                    printVersion();
                    runServer = false;

                    System.exit(0);
                    return;
                } else if (Objects.equals("-shutdown", command)) {
                    shutdown = true;
                    runServer = false;
                } else if (Objects.equals("-threads", command)) {
                    threads = true;
                    runServer = false;
                } else if (Objects.equals(command, "-config")) {
                    if (args.length == i + 1) {
                        System.err.println("You must specify config file name after -config option");

                        System.exit(1);
                        return;
                    }

                    configFilePath = args[++i].trim();
                    if (configFilePath.startsWith("-")) {
                        System.err.println("incorrect config file name");

                        System.exit(1);
                        return;
                    }
                    runServer = true;
                    break;
                } else if (Objects.equals("--add-plan", command)) {
                    addPlan = true;
                    if (args.length == i + 1) {
                        System.err.println("You must specify username after --add-plan option");

                        System.exit(1);
                        return;
                    }

                    username = args[++i];
                    if (username.startsWith("-")) {
                        System.err.println("incorrect username");

                        System.exit(1);
                        return;
                    }

                    if (args.length == i + 1) {
                        System.err.println("You must specify expire_date after username for --add-plan option");

                        System.exit(1);
                        return;
                    }

                    expireDate = args[++i];
                    if (expireDate.startsWith("-")) {
                        System.err.println("incorrect expire date");

                        System.exit(1);
                        return;
                    }

                    if (args.length == i + 1) {
                        System.err.println("You must specify period after expire_date for --add-plan option");

                        System.exit(1);
                        return;
                    }

                    String periodString = args[++i];
                    if (periodString.startsWith("-")) {
                        System.err.println("incorrect period");

                        System.exit(1);
                        return;
                    }

                    try {
                        period = Integer.parseInt(periodString);
                    } catch (NumberFormatException e) {
                        System.err.println("incorrect period. it must be number");

                        System.exit(1);
                        return;
                    }

                    if (args.length == i + 1) {
                        System.err.println("You must specify traffic_per_month after period for --add-plan option");

                        System.exit(1);
                        return;
                    }

                    String tpmString = args[++i];
                    if (tpmString.startsWith("-")) {
                        System.err.println("incorrect traffic_per_month");

                        System.exit(1);
                        return;
                    }

                    try {
                        trafficPerMonth = Integer.parseInt(tpmString);
                        // runServer is cleared only after the last value parses, but a parse
                        // failure exits anyway, so any complete --add-plan suppresses the server.
                        runServer = false;
                    } catch (NumberFormatException e) {
                        System.err.println("incorrect traffic_per_month. it must be number");

                        System.exit(1);
                        return;
                    }
                } else if (Objects.equals("--change-plan", command)) {
                    changePlan = true;
                    if (args.length == i + 1) {
                        System.err.println("You must specify username after --change-plan option");

                        System.exit(1);
                        return;
                    }

                    username = args[++i];
                    if (username.startsWith("-")) {
                        System.err.println("incorrect username");

                        System.exit(1);
                        return;
                    }

                    if (args.length == i + 1) {
                        System.err.println("You must specify options fo --change-plan as " +
                                "\"i=planIndex,p=periodNumber,t=trafficPerMonth,e=expireDate\"");

                        System.exit(1);
                        return;
                    }

                    String changePlanArgs = args[++i];
                    if (changePlanArgs.startsWith("-")) {
                        System.err.println("incorrect argument fo --change-plan");

                        System.exit(1);
                        return;
                    }

                    // String.split never returns an empty array for a non-empty input, so this
                    // check does not fire for ordinary values; empty pieces such as the one in
                    // "p=1,,t=2" fail the key=value check below.
                    String[] splits = changePlanArgs.split(",");
                    if (splits.length == 0) {
                        System.err.println("incorrect argument fo --change-plan");

                        System.exit(1);
                        return;
                    }

                    int tpm = 0;
                    int p = 0;
                    int index = 0;
                    String exDate = null;
                    // Unknown keys are ignored. A repeated key keeps its last value. Any key that
                    // is left out stays 0, or null for e, and that value is still sent as it is.
                    for (String s : splits) {
                        String[] keyValue = s.split("=");
                        // A value that itself contains "=" splits into more than two parts and is
                        // rejected here.
                        if (keyValue.length != 2) {
                            System.err.println("incorrect argument fo --change-plan " + s);

                            System.exit(1);
                            return;
                        }

                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        if (Objects.equals("p", key)) {
                            try {
                                p = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                System.err.println("incorrect period. it must be number");

                                System.exit(1);
                                return;
                            }
                        }
                        if (Objects.equals("t", key)) {
                            try {
                                tpm = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                System.err.println("incorrect traffic_per_month. it must be number");

                                System.exit(1);
                                return;
                            }
                        }
                        if (Objects.equals("i", key)) {
                            try {
                                index = Integer.parseInt(value);
                            } catch (NumberFormatException e) {
                                System.err.println("incorrect index value. it must be number");

                                System.exit(1);
                                return;
                            }
                        }
                        if (Objects.equals("e", key)) {
                            exDate = value;
                        }
                    }

                    // Values are copied to the outer variables only after every pair parsed, so a
                    // bad pair exits the program without changing any of them.
                    expireDate = exDate;
                    period = p;
                    trafficPerMonth = tpm;

                    runServer = false;

                    planIndex = index;
                } else if (Objects.equals("--delete-plan", command)) {
                    deletePlan = true;
                    if (args.length == i + 1) {
                        System.err.println("You must specify username after --delete-plan option");

                        System.exit(1);
                        return;
                    }

                    username = args[++i];
                    if (username.startsWith("-")) {
                        System.err.println("incorrect username");

                        System.exit(1);
                        return;
                    }

                    if (args.length == i + 1) {
                        System.err.println("You must specify planIndex after username");

                        System.exit(1);
                        return;
                    }

                    String indexString = args[++i];
                    if (indexString.startsWith("-")) {
                        System.err.println("incorrect plan index");

                        System.exit(1);
                        return;
                    }

                    try {
                        int index = Integer.parseInt(indexString);
                        runServer = false;

                        planIndex = index;
                    } catch (NumberFormatException e) {
                        System.err.println("incorrect index. it must be number");

                        System.exit(1);
                        return;
                    }
                } else if (Objects.equals("--get-plans", command)) {
                    getPlan = true;
                    if (args.length == i + 1) {
                        System.err.println("You must specify username after --get-plans option");

                        System.exit(1);
                        return;
                    }

                    username = args[++i];
                    if (username.startsWith("-")) {
                        System.err.println("incorrect username");

                        System.exit(1);
                        return;
                    }

                    runServer = false;
                } else if (Objects.equals("-get-archive", command)) {
                    retrieveArchive = true;
                    runServer = false;
                } else if (Objects.equals("--online-users", command)) {
                    onlineUsers = true;
                    if (args.length > i + 1) {
                        String uname = args[i + 1];
                        if (!uname.startsWith("-")) {
                            username = uname;
                            i++;
                        }
                    }

                    runServer = false;
                } else if (Objects.equals("--delete-user", command)) {
                    deleteUser = true;
                    if (args.length == i + 1) {
                        System.err.println("You must specify username after --delete-user option");

                        System.exit(1);
                        return;
                    }

                    username = args[++i];
                    if (username.startsWith("-")) {
                        System.err.println("incorrect username");

                        System.exit(1);
                        return;
                    }
                }
            }

            // A missing config file, or a missing users file that it names, shows up here as an
            // IOException. Either one stops the program before any action runs.
            PrinezaConfig prinezaConfig;
            try {
                prinezaConfig = generateConfig(configFilePath);
            } catch (IOException e) {
                logger.getLogger().error("prineza config not found in {}", configFilePath);
                return;
            }

            if (prinezaConfig == null) {
                logger.getLogger().error("Can not load prineza config. check config syntax in {}", configFilePath);
                return;
            }

            // Only one action runs, chosen in this order. For example, "--delete-plan u1 2
            // -shutdown" sends only the shutdown request, because shutdown is checked before
            // deletePlan.
            if (addPlan) {
                addPlan(username, expireDate, period, trafficPerMonth, prinezaConfig);
                return;
            }

            if (deleteUser) {
                deleteUser(username, prinezaConfig);
                return;
            }

            if (changePlan) {
                changePlan(username, planIndex, period, trafficPerMonth, expireDate, prinezaConfig);
                return;
            }

            if (shutdown) {
                shutdownServer(prinezaConfig);
                return;
            }

            if (deletePlan) {
                deletePlan(username, planIndex, prinezaConfig);
                return;
            }

            if (getPlan) {
                getPlans(username, retrieveArchive, prinezaConfig);
                return;
            }

            if (onlineUsers) {
                printOnlineUsers(username, prinezaConfig);
                return;
            }

            if (threads) {
                printThreadCont(prinezaConfig);
                return;
            }
        }

        // Also reached when the arguments selected no action. In that case the config loaded above
        // is dropped and loaded again here.
        if (runServer) {
            PrinezaConfig prinezaConfig;
            try {
                prinezaConfig = generateConfig(configFilePath);
            } catch (IOException e) {
                logger.getLogger().error("prineza config not found in {}", configFilePath);
                return;
            }

            if (prinezaConfig == null) {
                logger.getLogger().error("Can not load prineza config. check config syntax in {}", configFilePath);
                return;
            }

            // Logging is set up from the config only in server mode; the client commands above log
            // without this step.
            MyLog.init(prinezaConfig.log);

            WebsocketServerNetty websocketServer = new WebsocketServerNetty(prinezaConfig);
            // Any uncaught exception on any thread stops the whole process. Calling close first
            // releases the port and the API server. The exit then runs the shutdown hook, whose
            // own close call returns at once because mClosed is already set.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    logger.getLogger().error("Uncaught Error :", e);
                    websocketServer.close();
                    System.exit(1);
                }
            });

            // Blocks the main thread until the server channel closes.
            websocketServer.start();
        }
    }

    private static void printVersion() {
        System.out.println("Prineza server : " + APP_VERSION);
    }

    /**
     * Has no offline fallback. Any gRPC failure is reported as the server not running, and the
     * program exits with status 1.
     */
    private static void printOnlineUsers(String username, PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.GetOnlineUsersRequest.Builder onlineUsersRequestBuilder = ApiOuterClass.GetOnlineUsersRequest.newBuilder();
        // An empty or null username leaves the request field unset, which asks for all online
        // users.
        if (!Util.isEmpty(username)) {
            onlineUsersRequestBuilder.setUsername(username);
        }
        ApiOuterClass.Response response = null;
        try {
            response = stub.getOnlineUsers(onlineUsersRequestBuilder.build());

            System.out.println(response.getMessage());
        } catch (StatusRuntimeException e) {
            System.err.println("Server is not running");

            System.exit(1);
        }
    }

    /**
     * Like printOnlineUsers, this only works while the server runs; it prints the message returned
     * by the API.
     */
    private static void printThreadCont(PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.ThreadCountRequest threadCountRequest = ApiOuterClass.ThreadCountRequest.newBuilder().build();
        ApiOuterClass.Response response = null;
        try {
            response = stub.getThreadCont(threadCountRequest);

            System.out.println(response.getMessage());
        } catch (StatusRuntimeException e) {
            System.err.println("Server is not running");

            System.exit(1);
        }
    }

    /**
     * Tries the running server first. When the call fails with a gRPC status error, it deletes
     * through a fresh TrafficPlanManager instance in this process.
     */
    private static void deleteUser(String username, PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.DeleteUserRequest.Builder requestBuilder =
                ApiOuterClass.DeleteUserRequest.newBuilder().setUsername(username);
        ApiOuterClass.Response response = null;
        try {
            response = stub.deleteUser(requestBuilder.build());

            if (response.getSuccess()) {
                logger.getLogger().info("User {} has been deleted", username);
            } else {
                logger.getLogger().info("Failed to delete user {} : {}",
                        username, response.getMessage());
            }
        } catch (StatusRuntimeException e) {
            // The in-process path works without the server running. A false return is treated the
            // same as an exception, and both exit with status 1.
            boolean success = false;
            TrafficPlanManager manager = null;
            try {
                manager = TrafficPlanManager.getInstance();
                success = manager.deleteUser(username);
            } catch (Exception ex) {
                logger.getLogger().error("writing Plan directly failed : " + ex.getMessage());

                System.exit(1);
                return;
            } finally {
                if (manager != null) {
                    manager.shutdown();
                }
            }

            if (!success) {
                logger.getLogger().error("writing Plan directly failed");

                System.exit(1);
                return;
            }
            logger.getLogger().info("writing Plan directly success");
        }
    }

    /**
     * Parses the file as JSON into PrinezaConfig and fills in two defaults. A missing config file
     * or users file throws FileNotFoundException, and null is returned when Gson yields no object,
     * for example for empty input.
     */
    public static PrinezaConfig generateConfig(String configFilePath) throws IOException {
        PrinezaConfig config = null;
        File webSocketConfigFile = new File(configFilePath);
        try (FileReader fileReader = new FileReader(webSocketConfigFile)) {
            Gson gson = new Gson();
            config = gson.fromJson(fileReader, PrinezaConfig.class);
            if (config == null) {
                return null;
            }
            // Applied before the existence check, so the default users file must exist whenever
            // the config leaves usersFilePath out.
            if (config.usersFilePath == null) {
                // getting default users file path
                config.usersFilePath = USERS_FILE_PATH;
            }
            File usersFile = new File(config.usersFilePath);
            if (!usersFile.exists()) {
                throw new FileNotFoundException("File " + usersFile.getPath() + " dose not exists");
            }
            // A config without apiListenPort reads as 0 and is given the default port, so both
            // server and client agree on the port unless the config sets one.
            if (config.apiListenPort == 0) {
                // setting default api port
                config.apiListenPort = DEFAULT_API_PORT;
            }
        }
        return config;
    }

    /**
     * The plan id is generated here and sent with the request, so the server path and the
     * direct-write path store the same id. The plan starts with 0 as the third constructor value.
     */
    public static void addPlan(
            String username,
            String expireDate,
            int period,
            int trafficPerMonth,
            PrinezaConfig config
    ) {
        UserTrafficPlan plan = new UserTrafficPlan(
                UUID.randomUUID().toString(), username, 0L, trafficPerMonth, period, expireDate
        );
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.AddPlanRequest.Builder requestBuilder = ApiOuterClass.AddPlanRequest.newBuilder()
                .setId(plan.id)
                .setUsername(username)
                .setExpireDate(expireDate)
                .setPeriod(period)
                .setTrafficPerMoth(trafficPerMonth);
        ApiOuterClass.Response response = null;
        try {
            response = stub.addPlan(requestBuilder.build());

            if (response.getSuccess()) {
                logger.getLogger().info("New Plan add for {} period : {}, trafficPerMoth: {}, expireDate : {}",
                        username, period, trafficPerMonth, expireDate);
            } else {
                logger.getLogger().info("Faild to add plan for user {} : {}", username, response.getMessage());
            }
        } catch (StatusRuntimeException e) {
            // Used when the server cannot be reached. The plan is written straight to the
            // Repository, which try-with-resources closes afterwards, and a successful write
            // prints nothing.
            try (Repository repository = Repository.getInstance()) {
                repository.addUserTrafficPlan(plan);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * Has no fallback. A gRPC failure is logged and the program exits with status 1. The response
     * body is not examined, so a reply counts as success.
     */
    public static void shutdownServer(PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.ShutdownRequest shutdownRequest = ApiOuterClass.ShutdownRequest.newBuilder().build();
        ApiOuterClass.Response response = null;
        try {
            response = stub.shutdown(shutdownRequest);

            logger.getLogger().warn("Server shutdown by request");
        } catch (StatusRuntimeException e) {
            logger.getLogger().error("ShutdownRequest failed", e);

            System.exit(1);
        }
    }

    /**
     * Index, period and traffic are always sent, including zeros for keys left out of the
     * --change-plan argument. The server or TrafficPlanManager gives those values their meaning.
     */
    public static void changePlan(
            String username,
            int index,
            int period,
            int trafficPerMonth,
            String expireDate,
            PrinezaConfig config
    ) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.ChangePlanRequest.Builder requestBuilder = ApiOuterClass.ChangePlanRequest.newBuilder()
                .setPeriod(period)
                .setTrafficPerMoth(trafficPerMonth)
                .setIndex(index)
                .setUsername(username);
        // Protobuf setters throw NullPointerException on null, so a missing e= key must leave the
        // field unset; the server then sees an empty string.
        if (!Util.isEmpty(expireDate)) {
            requestBuilder.setExpireDate(expireDate);
        }
        ApiOuterClass.Response response = null;
        try {
            response = stub.changePlan(requestBuilder.build());

            if (response.getSuccess()) {
                logger.getLogger().info("Plan for {} changed to period : {}, trafficPerMoth: {}, expireDate : {}",
                        username, period, trafficPerMonth, expireDate);
            } else {
                logger.getLogger().info("Plan for {} not changed {}", username, response.getMessage());
            }
        } catch (StatusRuntimeException e) {
            logger.getLogger().error("Failed to send request to prineza server it might be shutdown", e);
            logger.getLogger().warn("writing Plan directly");

            // The direct path points the manager at the configured users file before changing the
            // plan. The manager is shut down in finally, whether the change succeeds or fails.
            boolean success = false;
            TrafficPlanManager manager = null;
            try {
                manager = TrafficPlanManager.getInstance();
                manager.setUserFilerPath(config.usersFilePath);
                success = manager.changePlan(username, index, period, trafficPerMonth, expireDate);
            } catch (Exception ex) {
                logger.getLogger().error("writing Plan directly failed : " + ex.getMessage());

                System.exit(1);
                return;
            } finally {
                if (manager != null) {
                    manager.shutdown();
                }
            }

            if (!success) {
                logger.getLogger().error("writing Plan directly failed");

                System.exit(1);
                return;
            }
            logger.getLogger().info("writing Plan directly success");
        }
    }

    /**
     * Same pattern as changePlan: the request goes to the running server, and if the call fails,
     * the plan is deleted directly through TrafficPlanManager.
     */
    private static void deletePlan(String username, int index, PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.DeletePlanRequest.Builder requestBuilder =
                ApiOuterClass.DeletePlanRequest.newBuilder().setIndex(index).setUsername(username);
        ApiOuterClass.Response response = null;
        try {
            response = stub.deletePlan(requestBuilder.build());

            if (response.getSuccess()) {
                logger.getLogger().info("Plan by index {} for {} deleted", index, username);
            } else {
                logger.getLogger().info("Plan for {} not deleted {}", username, response.getMessage());
            }
        } catch (StatusRuntimeException e) {
            logger.getLogger().error("Failed to send request to prineza server it might be shutdown", e);
            logger.getLogger().warn("deleting Plan directly");

            TrafficPlanManager manager = null;
            boolean success = false;
            try {
                manager = TrafficPlanManager.getInstance();
                manager.setUserFilerPath(config.usersFilePath);
                success = manager.deletePlan(username, index);
            } catch (Exception ex) {
                logger.getLogger().error("deleting Plan directly failed : " + ex.getMessage());

                System.exit(1);
                return;
            } finally {
                if (manager != null) {
                    manager.shutdown();
                }
            }

            if (!success) {
                logger.getLogger().error("deleting Plan directly failed");

                System.exit(1);
                return;
            }
            logger.getLogger().info("deleting Plan directly success");
        }
    }

    /**
     * Prints plans as text from the server, or as JSON built locally when the server cannot be
     * reached. retrieveArchive comes from the -get-archive flag.
     */
    private static void getPlans(String username, boolean retrieveArchive, PrinezaConfig config) {
        ApiGrpc.ApiBlockingStub stub = createApiStub(config);
        ApiOuterClass.GetPlansRequest.Builder requestBuilder = ApiOuterClass.GetPlansRequest.newBuilder()
                .setRetrieveArchive(retrieveArchive)
                .setUsername(username);
        ApiOuterClass.Response response = null;
        try {
            response = stub.getPlans(requestBuilder.build());

            // A reply with success set to false counts as a failure and exits with status 1. The
            // direct fallback is used only when the call itself fails.
            if (response.getSuccess()) {
                System.out.println(response.getMessage());
            } else {
                System.err.println("Can not get plans " + response.getMessage());

                System.exit(1);
            }

        } catch (StatusRuntimeException e) {
            TrafficPlanManager manager = null;
            try {
                manager = TrafficPlanManager.getInstance();
                manager.setUserFilerPath(config.usersFilePath);
                List<UserTrafficPlan> allPlans = manager.getAllPlans(username, retrieveArchive);
                // A null list from the manager prints as an empty JSON array, so callers always
                // receive valid JSON.
                if (allPlans == null) {
                    System.out.println("[]");
                } else {
                    System.out.println(new Gson().toJson(allPlans));
                }
            } catch (Exception ex) {
                System.out.println("Error when getting all plans " + ex.getMessage());

                System.exit(1);
            } finally {
                if (manager != null) {
                    manager.shutdown();
                }
            }
        }
    }

    /**
     * Connects only to the loopback address, without TLS, on the configured API port. gRPC
     * connects lazily, so an unreachable server surfaces as a StatusRuntimeException on the first
     * call rather than here.
     */
    private static ApiGrpc.ApiBlockingStub createApiStub(PrinezaConfig config) {
        io.grpc.Channel channel = ManagedChannelBuilder
                .forAddress("127.0.0.1", config.apiListenPort).usePlaintext().build();
        return ApiGrpc.newBlockingStub(channel);
    }

    /**
     * The change-plan text describes index 0 as the active plan and -1 as every plan; this class
     * passes the index through without checking it.
     */
    private static void showHelp() {
        System.out.println("-config filename                                            specify config file");
        System.out.println("-h                                                          for help");
        System.out.println("-v                                                          print app version");
        System.out.println("-shutdown                                                   shutdown server");
        System.out.println("-threads                                                    prints thread count");
        System.out.println("-get-archive                                                use this option with --get-plans\n" +
                "                                                            to show archived plans too");
        System.out.println("--add-plan username expire_date period traffic_per_month    adds new plan for user");
        System.out.println("--delete-user username                                      archives all username plans and remove cache");
        System.out.println("--change-plan username                                      \"i=planIndex,p=periodNumber,t=trafficPerMonth,\n" +
                "                                                            e=expireDate\" changes plan to given arguments\n" +
                "                                                            if index =0 it means change active plan, \n" +
                "                                                            if index = -1 it means change all plan");
        System.out.println("--delete-plan username index                                deletes given index plan for user");
        System.out.println("--get-plans username                                        prints plans of username as json");
        System.out.println("--online-users [username]                                   prints online users:activeCount if username \n" +
                "                                                            missing, prints all online users");
    }

    /**
     * Reads the users file line by line, splitting on runs of whitespace. Lines with two fields
     * give a user from those fields. Lines with three or more fields also parse the third as the
     * maximum traffic, so "u1 k1 30" gives User("u1", "k1", 30), and any later fields are ignored.
     */
    private User[] getUsers() {
        ArrayList<User> users = new ArrayList<>();
        File usersFile = new File(mConfig.usersFilePath);
        // The time is recorded before reading, so a write made during the read still differs from
        // it and triggers another reload on a later connection.
        mLastUsersFileModified = usersFile.lastModified();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(usersFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line that starts with whitespace splits with an empty first field, which
                // shifts the name into the second position. Blank lines and lines with a single
                // field are skipped.
                String[] splits = line.split("\\s+");
                if (splits.length == 2) {
                    users.add(new User(splits[0], splits[1]));
                } else if (splits.length > 2) {
                    try {
                        int maxTraffic = Integer.parseInt(splits[2]);
                        users.add(new User(splits[0], splits[1], maxTraffic));
                    } catch (NumberFormatException e) {
                        logger.getLogger().error("Error in parsing max traffic of user {}", splits[0], e);
                    }
                }
            }
        } catch (IOException e) {
            // keep the users read last, and read the file again on the next connection
            logger.getLogger().error("Can not read users file {}", mConfig.usersFilePath, e);
            mLastUsersFileModified = 0;
            // Before the first successful read mUsers is null, so connections accepted then
            // receive a null array.
            return mUsers;
        }

        // Builds a new array, which initChannel then swaps into mUsers with one volatile write.
        return users.toArray(new User[0]);
    }

    public WebsocketServerNetty(PrinezaConfig config) {
        this(config, null);
    }

    /**
     * The users array given here is used until the users file's modification time first differs
     * from mLastUsersFileModified, which starts at 0. Creating the event loop groups here means
     * close and start can always shut them down.
     */
    public WebsocketServerNetty(PrinezaConfig config, User[] users) {
        mConfig = config;
        mUsers = users;
        // threadCount 0, the value when the config leaves it out, lets Netty choose the worker
        // count.
        if (config.threadCount == 0) {
            mWorkerLoopGroup = new NioEventLoopGroup();
        } else {
            mWorkerLoopGroup = new NioEventLoopGroup(config.threadCount);
        }

        mServerLoopGroup = new NioEventLoopGroup(1);
        mServerBootstrap = new ServerBootstrap();
    }

    /**
     * Sets up traffic limiting when enabled, registers the shutdown hook, binds the listener and
     * starts ApiServer. It then blocks until the server channel closes and finally shuts down both
     * event loop groups.
     */
    public void start() {
        Repository repository = null;
        // Limiting requires both directories and a working database. Any failure calls close and
        // returns before the port is bound.
        if (mConfig.limitTraffic) {
            if (Util.isEmpty(mConfig.userTrafficDir)) {
                logger.getLogger().error("User traffic directory is not set");
                close();
                return;
            }

            if (Util.isEmpty(mConfig.userTrafficPlansDir)) {
                logger.getLogger().error("User traffic plans directory is not set");
                close();
                return;
            }

            // start traffic limiter
            try {
                repository = Repository.getInstance();
            } catch (SQLException e) {
                logger.getLogger().error("Can not initialize database", e);
                close();
                return;
            }
            // The manager receives the usersFilePath both as its user file path and as the first
            // argument to initialize.
            mTrafficPlanManager = TrafficPlanManager.getInstance(repository);
            mTrafficPlanManager.setUserFilerPath(mConfig.usersFilePath);
            try {
                mTrafficPlanManager.initialize(mConfig.usersFilePath, mConfig.userTrafficPlansDir);
            } catch (Exception e) {
                logger.getLogger().error("Can not initialize traffic manager", e);
                close();
                return;
            }

            logger.getLogger().info("traffic limit is enabled . user traffic path = " + mConfig.userTrafficPlansDir);
        }
        // add shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs when the JVM exits, including after System.exit from the uncaught-exception
            // handler; close is idempotent, so a second call does nothing.
            System.err.println("*** shutting down websocket server since JVM is shutting down");
            WebsocketServerNetty.this.close();
            System.err.println("*** server shut down");
        }));

        try {
            // Used for maxBuffer and initialBuffer when the config leaves them at 0.
            int defaultMaxBuff = 16 * 1024; //16k bytes
            int defaultInitialBuff = 2048;
            // The single-thread group accepts connections and the worker group runs each accepted
            // child channel.
            mServerBootstrap.group(mServerLoopGroup, mWorkerLoopGroup);
            mServerBootstrap.channel(NioServerSocketChannel.class);
            mServerBootstrap.childHandler(
                    new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel socketChannel) throws Exception {
                            // Runs for each accepted connection on a worker thread, so changes to
                            // the users file apply to new connections without a restart, while
                            // open ones keep their old snapshot.
                            File usersFile = new File(mConfig.usersFilePath);
                            if (usersFile.lastModified() != mLastUsersFileModified) {
                                mUsers = getUsers();
                            }
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // Incoming bytes are decoded as HTTP, then merged into full requests
                            // of up to 65536 bytes, before ClientTransportManager sees them.
                            pipeline.addLast("http_codec", new HttpServerCodec());
                            pipeline.addLast("http_agg", new HttpObjectAggregator(65536));
                            // Each connection gets its own ClientTransportManager, holding the
                            // user snapshot current at accept time, the config and the plan
                            // manager, which may be null.
                            pipeline.addLast("transport_manager", new ClientTransportManager(mUsers, mConfig, mTrafficPlanManager));
                            pipeline.addLast("compression_handler", new WebSocketServerCompressionHandler());
                        }

                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                            logger.getLogger().error("Error in netty server", cause);
                        }
                    });
            // Up to 128 pending connections may queue before accept.
            mServerBootstrap.option(ChannelOption.SO_BACKLOG, 128);
            mServerBootstrap.option(ChannelOption.RCVBUF_ALLOCATOR, new ServerChannelRecvByteBufAllocator());
            // With auto-read off, accepted channels read data only when a handler calls read, so
            // the handlers in the pipeline control when each connection reads.
            mServerBootstrap.childOption(ChannelOption.AUTO_READ, false);
            // Disables Nagle's algorithm, so small writes are sent at once instead of being held
            // back to merge.
            mServerBootstrap.childOption(ChannelOption.TCP_NODELAY, true);
            mServerBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
            // "fixed_size" makes every read use a buffer of the same size, by default 16384 bytes.
            // Any other value, including none, selects the adaptive allocator.
            if (Objects.equals(mConfig.allocator, "fixed_size")) {
                int fixedSize = mConfig.maxBuffer == 0 ? defaultMaxBuff : mConfig.maxBuffer;
                mServerBootstrap.childOption(ChannelOption.RCVBUF_ALLOCATOR,
                        new FixedRecvByteBufAllocator(fixedSize));
            } else {
                // Netty requires 2048 <= init <= max here and throws otherwise; the exception is
                // caught below and logged as a start failure. For example, maxBuffer 65536 with
                // initialBuffer unset gives (2048, 2048, 65536).
                int init = mConfig.initialBuffer == 0 ? defaultInitialBuff : mConfig.initialBuffer;
                int max = mConfig.maxBuffer == 0 ? defaultMaxBuff : mConfig.maxBuffer;
                mServerBootstrap.childOption(ChannelOption.RCVBUF_ALLOCATOR,
                        new AdaptiveRecvByteBufAllocator(2048, init, max));
            }

            // The default binds every IPv4 interface.
            String bindAddress = "0.0.0.0";
            if (mConfig.listenAddress != null) {
                bindAddress = mConfig.listenAddress;
            }
            // sync blocks until the port is bound, and rethrows a bind failure such as a port
            // already in use into the catch block below.
            ChannelFuture channelFuture = mServerBootstrap.bind(bindAddress, mConfig.listenPort).sync();

            System.out.printf(Locale.ENGLISH, "Websocket Server started on %s:%d%n", bindAddress, mConfig.listenPort);
            if (mConfig.wstunnelConfigs != null) {
                for (WsTunnelConfig wst : mConfig.wstunnelConfigs) {
                    System.out.printf("wstunnel will forward to %s:%d%n",
                            wst.addressIp, wst.port);
                }
            }

            if (mConfig.websocketConfig != null) {
                for (WebsocketConfig ws : mConfig.websocketConfig) {
                    System.out.printf("Websocket packets of %s will forward to %s:%d%n",
                            ws.path, ws.destAddress, ws.destPort);
                }
            }
            // Assigned before ApiServer starts, so a close triggered through the API already finds
            // the channel to close.
            mServerChannel = channelFuture.channel();

            // ApiServer receives this instance.
            mApiServer = new ApiServer(this);
            mApiServer.start();

            // Blocks until close, or anything else, closes the server channel. Execution then
            // reaches the finally block.
            mServerChannel.closeFuture().sync();
        } catch (Exception e) {
            logger.getLogger().error("Error in starting Websocket Server", e);
        } finally {
            // Also runs after a bind or allocator failure, so the worker threads are released and
            // the JVM can exit.
            mServerLoopGroup.shutdownGracefully();
            mWorkerLoopGroup.shutdownGracefully();
        }
    }

    public PrinezaConfig getConfig() {
        return mConfig;
    }

    /**
     * Closes the listener first, so no new connections arrive, then shuts down the plan manager
     * and the API server. Each step is skipped when its object was never created.
     */
    public void close() {
        if (mClosed.getAndSet(true)) {
            return;
        }

        if (mServerChannel != null) {
            try {
                // Closing the server channel also releases the closeFuture().sync() call that
                // start is blocked in.
                mServerChannel.close().sync();
            } catch (InterruptedException ignored) {
            }
        }

        // Null when traffic limiting is off or start failed before creating it.
        if (mTrafficPlanManager != null) {
            mTrafficPlanManager.shutdown();
        }

        if (mApiServer != null) {
            mApiServer.shutDownApiServer();
        }
    }
}
