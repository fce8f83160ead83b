package org.prineza.websocketServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prineza.classes.MyLog;
import org.prineza.classes.UriBuilder;
import org.prineza.classes.User;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.PrinezaConfig;

public class WebsocketServer implements Runnable{
    private static final MyLog logger = new MyLog(WebsocketServer.class) ;
    private final int mListenPort ;
    private final AtomicBoolean mClosed = new AtomicBoolean(false) ;
    private ServerSocket mServerSocket ;
    private final TraditionalWebsocketServer mTraditionalWebsocketServer;
    /**
     * Live clients keyed by their random UUID id. run adds each one before starting it, and each
     * client's close removes it through remove.
     */
    private final ConcurrentHashMap<String , Client> mClients ;
    private final ProtocolManagerServer mProtocolManagerServer ;
    private PrinezaConfig mConfig  ;
    /**
     * Replaced as a whole on reload rather than changed in place, so each WebsocketClient keeps
     * the array that was current when it was accepted.
     */
    private User[] mUsers ;
    /**
     * The modification time seen at the last getUsers call; run compares against it on each accept
     * to decide whether to reload.
     */
    private long mLastUsersFileModified ;
    /**
     * Cached pool that runs one Forwarder per standard websocket connection; close shuts it down.
     */
    private final ExecutorService mForwarderExecutorService = Executors.newCachedThreadPool() ;
    private static final String USERS_FILE_PATH = getUsersFilePath() ;
    private static final String CONFIG_FILE_PATH = getConfigFilePath() ;
    /**
     * Maps the accepted -p values to their JSON config paths; only these two names pass the
     * command-line check.
     */
    private static final Map<String ,String> mProtocolConfigPath = new HashMap<>() ;
    static {
        mProtocolConfigPath.put("trojan" , "/etc/trojan/config.json") ;
        mProtocolConfigPath.put("trojan-go" , "/etc/trojan-go/config.json") ;
    }

    private static String getConfigFilePath(){
        if (Util.isWindows()){
            return "D:/java/websocket_config" ;
        }
        return "/etc/opt/prineza/config";
    }

    private static String getUsersFilePath(){
        if (Util.isWindows()){
            return "D:/java/websocket_config" ;
        }
        return "/etc/acc-expire/users" ;
    }

    /**
     * Any argument switches to command-line mode, which always returns or exits without starting
     * the server.
     */
    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            String protocolName = null ;
            boolean addUser = false ;
            boolean generateConfig = false ;
            String username = null ;
            String host = null ;

            // Options may come in any order. Each option that takes a value consumes the next
            // argument and rejects one starting with '-'. --add-user and --generate-config share
            // username, so the last one given sets it, and both flags can be set together.
            for (int i = 0 ; i < args.length ; i++){
                String command = args[i] ;
                if (Objects.equals("-h" , command)){
                    showHelp();
                    System.exit(0);
                    return;
                }
                if (Objects.equals(command , "-p")){
                    if (args.length == i + 1){
                        System.out.println("You must specify protocol name after -p option");
                        System.exit(1);
                        return;
                    }
                    i ++ ;
                    protocolName  = args[i].trim() ;
                    if (protocolName.startsWith("-") || !mProtocolConfigPath.containsKey(protocolName)){
                        System.out.println("incorrect protocol name");
                        System.exit(1);
                        return;
                    }
                    continue;
                }
                if (Objects.equals("--host" , command)){
                    if (args.length == i + 1){
                        System.out.println("You must specify hostname after --host option");
                        System.exit(1);
                        return;
                    }
                    i ++ ;
                    host = args[i];
                    if (host.startsWith("-")){
                        System.out.println("incorrect host name");
                        System.exit(1);
                        return;
                    }
                    continue;
                }
                if (Objects.equals("--add-user" , command)){
                    addUser = true ;
                    if (args.length == i + 1){
                        System.out.println("You must specify username after --add-user option");
                        System.exit(1);
                        return;
                    }
                    i ++ ;
                    username = args[i] ;
                    if (username.startsWith("-")){
                        System.out.println("incorrect username");
                        System.exit(1);
                        return;
                    }
                    continue;
                }
                if (Objects.equals("--generate-config" , command)){
                    generateConfig = true ;
                    if (args.length == i + 1){
                        System.out.println("You must specify username after --generate-config option");
                        System.exit(1);
                        return;
                    }
                    i ++ ;
                    username = args[i] ;
                    if (username.startsWith("-")){
                        System.out.println("incorrect username");
                        System.exit(1);
                        return;
                    }
                }
            }

            if (host == null){
                System.out.println("You must specify hostname with --host option");
                System.exit(1);
                return;
            }
            // A missing -p leaves protocolName null; HashMap.get(null) returns null, so that case
            // is rejected here with the same message.
            String protocolConfigPath = mProtocolConfigPath.get(protocolName) ;
            if (protocolConfigPath == null){
                System.out.println("incorrect protocol name");
                System.exit(1);
                return;
            }
            File protocolConfigFile = new File(protocolConfigPath) ;
            try {
                switch (protocolName){
                    case "trojan" :
                    case "trojan-go" :
                        // --add-user takes priority over --generate-config. It stores the new
                        // password, prints the URL built from the updated config, restarts the
                        // service and returns before the generate branch.
                        if (addUser) {
                            JsonObject config = addTrojanUser(protocolConfigFile, username);
                            String sni = getSniFromConfig(config);
                            printConfigUrl(protocolName , host , sni , username);
                            restartProtocol(protocolName);
                            return;
                        }
                        // Prints the URL only when the double-encoded username is already among
                        // the config's passwords; otherwise it exits with status 1.
                        if (generateConfig){
                            JsonObject config = getTrojanConfig(protocolConfigFile);
                            String sni = getSniFromConfig(config);
                            if (isUserRegistered(config, username)){
                                printConfigUrl(protocolName , host , sni , username);
                            }else {
                                System.err.println("There is no username registered with " + username);
                                System.exit(1);
                                break;
                            }
                            return;
                        }
                        // With neither --add-user nor --generate-config, nothing happens after
                        // validation.
                        break;
                    default:
                        return ;
                }
            } catch (IOException e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
            return ;
        }
        File webSocketConfigFile = new File(CONFIG_FILE_PATH);
        PrinezaConfig config = null;
        // Gson maps the JSON onto PrinezaConfig. It yields null for an empty file, which the next
        // check reports.
        try (FileReader reader = new FileReader(webSocketConfigFile)) {
            config = new Gson().fromJson(reader, PrinezaConfig.class);
        } catch (IOException e) {
            System.err.println("websocket2grpc config not found in /etc/opt/prineza/config");
            return;
        }
        if (config == null){
            System.err.println("Can not load websocket2grpc config check config syntax in /etc/opt/prineza/config");
            return ;
        }

        // An uncaught throwable on any thread is logged and ends the process with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                WebsocketServer.logger.getLogger().error("Uncaught Error :", e);
                System.exit(1);
            }
        });

            // start does not return while the server is accepting connections.
            WebsocketServer websocketServer = new WebsocketServer(config);
            websocketServer.start();
    }

    /**
     * Entries that are not JSON primitives are skipped. Comparison is exact equality with the
     * double encoding, e.g. username 'ab' becomes 'YWI=' and then 'WVdJPQ=='.
     */
    private static boolean isUserRegistered(JsonObject config, String username) {
        String password = getEncodedString(getEncodedString(username)) ;
        JsonArray passwordList = config.getAsJsonArray("password") ;
        boolean isRegistered = false ;
        for (JsonElement pass : passwordList){
            if (pass.isJsonPrimitive()){
                if (Objects.equals(pass.getAsString(), password)){
                    isRegistered = true ;
                    break;
                }
            }
        }
        return isRegistered;
    }

    private static void showHelp() {
        System.out.println("-h                              for help");
        System.out.println("-p PROTOCOL                     set protocol name (trojan, trojan-go, vless, vmess");
        System.out.println("--host hostname                 set hostname ");
        System.out.println("--add-user username             create new user");
        System.out.println("--generate-config username      print user config");
    }

    /**
     * Reads ssl.sni from the trojan config; createTrojanConfig uses this value for both the sni
     * and host query parameters.
     */
    private static String getSniFromConfig(JsonObject config) {
        return config.get("ssl").getAsJsonObject().get("sni").getAsString() ;
    }

    /**
     * Only trojan and trojan-go print anything; their case falls through to the break shared with
     * vless and default.
     */
    private static void printConfigUrl(String protocolName, String host, String sni, String username) {
        switch (protocolName){
            case "trojan" :
            case "trojan-go" :{
                System.out.println("config url :");
                System.out.println(createTrojanConfig(host, sni, username));
            }
            case "vless" :
            default:
                break;
        }

    }

    /**
     * The password is the username Base64-URL-encoded twice, matching what addTrojanUser stores.
     * The path carries the once-encoded form, which WebsocketClient decodes from '/ws?u='. For
     * 'ab' this gives password 'WVdJPQ==', path '/ws?u=YWI=', port 443 and fragment 'ab'.
     */
    public static String createTrojanConfig(String host, String sni, String userName){
        String encodedUsername = getEncodedString(userName) ;
        String password =  getEncodedString(encodedUsername);
        return new UriBuilder()
                .setScheme("trojan")
                .setUserInfo(password)
                .setHost(host)
                .setPort(443)
                .setFragment(userName)
                .addQuery("security" , "tls")
                .addQuery("sni", sni)
                .addQuery("alpn", "http/1.1")
                .addQuery("type", "ws")
                .addQuery("host", sni)
                .addQuery("path", "/ws?u=" + encodedUsername)
                .build();
    }

    /**
     * Runtime.exec starts the command without waiting for it, so this returns before the restart
     * finishes and does not check its exit status.
     */
    private static void restartProtocol(String protocolName) throws IOException {
        Runtime.getRuntime().exec("systemctl restart " + protocolName) ;
    }

    /**
     * Reads the whole config, appends the double-encoded password to its password array and
     * rewrites the file pretty-printed. No duplicate check is made, so adding a name twice stores
     * two equal entries. Returns the updated object for the caller's sni lookup.
     */
    public static JsonObject addTrojanUser(File protocolConfigFile, String username) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject configJson = getTrojanConfig(protocolConfigFile);
        JsonArray passwords = configJson.get("password").getAsJsonArray() ;
        String userPassword = getEncodedString(getEncodedString(username));
        passwords.add(userPassword);
        FileWriter writer = new FileWriter(protocolConfigFile) ;
        gson.toJson(configJson , writer);
        writer.close();
        return configJson ;
    }

    /**
     * Parses into a generic JsonObject, so fields the code does not know keep their values when
     * addTrojanUser rewrites the file.
     */
    private static JsonObject getTrojanConfig(File protocolConfigFile) throws IOException {
        FileReader reader = new FileReader(protocolConfigFile);
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonObject configJson = gson.fromJson(reader, JsonObject.class);
        reader.close();
        return configJson ;
    }

    /**
     * URL-safe Base64 with padding, over the string's bytes in the platform default charset.
     */
    private static String getEncodedString(String value) {
        return Base64.getUrlEncoder().encodeToString(value.getBytes());
    }

    /**
     * Records the modification time before reading. Each line is split on runs of whitespace, and
     * only lines with exactly two fields become a User, e.g. 'alice  x' gives User('alice','x'),
     * while blank or three-field lines are skipped. Any IOException, including a missing file,
     * returns null.
     */
    private User[] getUsers(){
        ArrayList<User> users = new ArrayList<>() ;
        File usersFile = new File(USERS_FILE_PATH) ;
        mLastUsersFileModified = usersFile.lastModified() ;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(usersFile)))){
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                String[] splits = line.split("\\s+");
                if (splits.length == 2) {
                    users.add(new User(splits[0], splits[1]));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return users.toArray(new User[0]) ;
    }

    public WebsocketServer(PrinezaConfig config){
        this(config ,
                new ConcurrentHashMap<String, Client>(),
                new ProtocolManagerServer(5225 , "127.0.0.1"
                        ,config.wstunnelConfigs) ,
                null) ;
        mConfig = config;
    }

    public WebsocketServer(PrinezaConfig config ,
                           ConcurrentHashMap<String , Client> clients ,
                           ProtocolManagerServer protocolManagerServer ,
                           User[] users) {
        mListenPort = config.listenPort ;
        mClients = clients ;
        mConfig = config ;
        mProtocolManagerServer = protocolManagerServer ;
        mTraditionalWebsocketServer =
                new TraditionalWebsocketServer(new InetSocketAddress("127.0.0.1", 0) ,
                        config.websocketConfig.get(0).destAddress , config.websocketConfig.get(0).destPort) ;
        mUsers = users ;
    }

    /**
     * The shutdown hook calls close when the JVM exits. run then executes on the caller's thread
     * and blocks until the server closes.
     */
    public void start(){
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            System.err.println("*** shutting down websocket server since JVM is shutting down");
            close();
            System.err.println("*** server shut down");
        }));
        this.run();
    }

    @Override
    public void run() {
        try {
            // Users passed to the four-argument constructor are kept; otherwise the file is read
            // now.
            if (mUsers == null){
                mUsers = getUsers() ;
            }
            // The sub-servers start before the listening socket, so their ports are known when the
            // first client is built.
            mProtocolManagerServer.start();
            mTraditionalWebsocketServer.start();
            mServerSocket = new ServerSocket(mListenPort);
            System.out.println("WebsocketServer started on port " + mListenPort);
            while (!mClosed.get()){
                Socket clientSocket = mServerSocket.accept() ;
                clientSocket.setTcpNoDelay(true);
                clientSocket.setKeepAlive(true);

                // The file's timestamp is checked once per accepted connection, so edits take
                // effect from the next client onward without a restart.
                File usersFile = new File(USERS_FILE_PATH) ;
                if (usersFile.lastModified() != mLastUsersFileModified){
                    mUsers = getUsers() ;
                }

                WebsocketClient client =
                        new WebsocketClient(UUID.randomUUID().toString() ,
                                clientSocket ,
                                this.mProtocolManagerServer.getListenPort() ,
                                mProtocolManagerServer.getListenAddress() ,
                                mTraditionalWebsocketServer.getPort() ,
                                 true,
                                this ,
                                mForwarderExecutorService ,
                                mUsers) ;

                // The client is registered before it starts, so its close can always find and
                // remove its own entry.
                mClients.put(client.getId(), client);
                client.start();
            }
        } catch (IOException e) {
            // An IOException while the server is still open exits with status 1. After close,
            // accept throws because the socket is closed, and the method just falls through.
            if (!mClosed.get()){
                System.err.println("Websocket closed " + e.getMessage());
                this.close();
                System.exit(1);
                return ;
            }
        }
        // Reached only after a deliberate close, so this call returns at once.
        this.close();
    }

    public void remove(Client client) {
        if (mClients != null){
            mClients.remove(client.getId()) ;
        }
    }

    /**
     * Stops accepting first, then shuts the sub-servers and the forwarder pool (shutdown lets
     * running Forwarders finish), and finally closes each client. Each client's close calls remove
     * during this loop; ConcurrentHashMap's key-set iteration tolerates that, and get can return
     * null for an entry already removed, hence the null check.
     */
    public void close(){
        if (mClosed.getAndSet(true)){
            return;
        }
        Util.closeClosable(mServerSocket);
        if (mProtocolManagerServer != null){
            mProtocolManagerServer.close() ;
        }
        if (mTraditionalWebsocketServer != null){
            mTraditionalWebsocketServer.close() ;
        }
        mForwarderExecutorService.shutdown() ;
        for (String key : mClients.keySet()){
            Client client = mClients.get(key) ;
            if (client != null){
                client.close();
            }
        }
    }
}
