/*
 * Helpers that let tests start real servers and talk to them over sockets: port probing, a config
 * builder, a server starter, a CLI runner with captured output, raw HTTP handshakes and an echoing
 * destination. A typical test builds a config, passes it to startServer, and then writes
 * handshakes with request. startServer returns only once both the listen port and the API port
 * accept connections. cli swaps the process-wide System.out, so it is meant for one caller at a
 * time, and Echo shares its byte log between its connection threads under a lock.
 */
package org.prineza;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.prineza.database.PrinezaDatabase;
import org.prineza.database.Repository;
import org.prineza.database.SqliteConnection;
import org.prineza.websocketServer.WebsocketServerNetty;
import org.prineza.websocketServer.configs.PrinezaConfig;
import org.prineza.websocketServer.configs.WebsocketConfig;
import org.prineza.websocketServer.configs.WsTunnelConfig;

/**
 * Shared helpers of the tests: free ports, an echo destination, the server and the database.
 */
public class TestSupport {

    /**
     * Binding port 0 lets the OS choose a port, and the socket is closed before returning. The
     * port is therefore only free at that moment and is not reserved for the caller.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Probes by opening and at once closing a connection, so the listener sees one empty
     * connection per successful probe. It tries up to 200 times at 50 ms (about 10 s) and then
     * throws.
     */
    public static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    public static Repository openRepository(Path file) throws Exception {
        // Each call builds a new SqliteConnection named "prineza" on the given file and hands it
        // to Repository.getInstance.
        return Repository.getInstance(new PrinezaDatabase(new SqliteConnection("prineza", "jdbc:sqlite:" + file)));
    }

    /**
     * A config with a users file in dir, wstunnel SSH and websocket paths /ws (TCP) and /raw (WS) to destPort.
     */
    public static PrinezaConfig config(Path dir, int destPort) throws IOException {
        PrinezaConfig config = new PrinezaConfig();
        config.listenAddress = "127.0.0.1";
        // Both ports come from separate freePort calls, so each one is only known to be free when
        // it is picked.
        config.listenPort = freePort();
        config.apiListenPort = freePort();
        Path users = dir.resolve("users");
        // The users file is written only if it is absent, so a second config on the same dir keeps
        // earlier edits. The default lists alice with noexpire and old with a past date.
        if (!Files.exists(users)) {
            Files.writeString(users, "alice noexpire\nold 2020-01-01\n");
        }
        config.usersFilePath = users.toString();
        // Only the path is set here; the plans directory itself is not created.
        config.userTrafficPlansDir = dir.resolve("plans").toString();
        config.userTrafficDir = dir.toString();
        WsTunnelConfig ssh = new WsTunnelConfig();
        ssh.protocolName = "SSH";
        ssh.type = WsTunnelConfig.TYPE_DIRECT;
        ssh.addressIp = "127.0.0.1";
        ssh.port = destPort;
        config.wstunnelConfigs = List.of(ssh);
        // Both websocket paths lead to the same destPort; only destProtocol differs (TCP for /ws,
        // WS for /raw).
        config.websocketConfig = List.of(websocketConfig("/ws", "TCP", destPort), websocketConfig("/raw", "WS", destPort));
        return config;
    }

    private static WebsocketConfig websocketConfig(String path, String protocol, int port) {
        WebsocketConfig c = new WebsocketConfig();
        c.path = path;
        c.destProtocol = protocol;
        c.destAddress = "127.0.0.1";
        c.destPort = port;
        return c;
    }

    public static WebsocketServerNetty startServer(PrinezaConfig config) throws InterruptedException {
        WebsocketServerNetty server = new WebsocketServerNetty(config);
        // start runs on a daemon thread, so the server can keep running after this method returns
        // without holding the JVM open.
        Thread thread = new Thread(server::start);
        thread.setDaemon(true);
        thread.start();
        // Each wait can throw IllegalStateException after about 10 s, so a server that never binds
        // fails the test instead of hanging it.
        waitForPort(config.listenPort);
        waitForPort(config.apiListenPort);
        return server;
    }

    /**
     * Runs the server's CLI with "-config configFile" last and returns what it printed.
     */
    public static String cli(Path configFile, String... args) {
        // copyOf pads two null slots that are filled next. For example, args {"--get-plans",
        // "alice"} become {"--get-plans", "alice", "-config", path}.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = "-config";
        all[args.length + 1] = configFile.toString();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The autoflush stream captures everything printed by any thread until the finally block
        // restores the old stream, including when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            WebsocketServerNetty.main(all);
        } finally {
            System.setOut(out);
        }
        // The captured bytes are turned into text with the platform default charset.
        return printed.toString();
    }

    /**
     * Writes the request and reads the response head, up to the empty line or the end of the stream.
     */
    public static String request(Socket socket, String request) throws IOException {
        // A 10 s read timeout makes a silent peer end in SocketTimeoutException instead of
        // blocking forever.
        socket.setSoTimeout(10000);
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        int b;
        // Reads one byte at a time so nothing after the blank line is consumed, which leaves
        // websocket frames in the stream for the caller. Each byte is cast straight to a char. The
        // result ends with CRLF CRLF when a full head arrived, and is shorter when the stream ends
        // first.
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
            head.append((char) b);
        }
        return head.toString();
    }

    public static String wstunnelRequest(String extraHeaders) {
        // Each extra header must end with its own CRLF; the trailing CRLF added here closes the
        // head. No Sec-WebSocket-Key or version header is sent.
        return "GET / HTTP/1.1\r\nHost: example.com\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + extraHeaders + "\r\n";
    }

    public static String encoded(String username) {
        // Uses standard Base64 with padding on the UTF-8 bytes, the form the u= query carries.
        return Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A traditional websocket handshake, the username base64 in the u= query.
     */
    public static String traditionalRequest(String path, String username) {
        // Uses a fixed Sec-WebSocket-Key and version 13, so only the path and the encoded username
        // vary between calls.
        return "GET " + path + "?u=" + encoded(username) + " HTTP/1.1\r\nHost: example.com\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";
    }

    /**
     * A destination that echoes what it gets and keeps a copy of it.
     */
    public static class Echo implements Closeable {
        private final ServerSocket mServerSocket;
        /**
         * Holds every byte received on all connections, chunk by chunk in arrival order, so chunks
         * from parallel connections can interleave.
         */
        private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

        public Echo() throws IOException {
            this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        }

        public Echo(ServerSocket serverSocket) {
            mServerSocket = serverSocket;
            // The accept loop ends only after close. accept then throws, the exception is
            // swallowed, and the isClosed check stops the loop.
            Thread thread = new Thread(() -> {
                while (!mServerSocket.isClosed()) {
                    try {
                        Socket socket = mServerSocket.accept();
                        // Each accepted connection gets its own daemon thread, so one slow peer
                        // doesn't block the others.
                        Thread echo = new Thread(() -> echo(socket));
                        echo.setDaemon(true);
                        echo.start();
                    } catch (IOException ignored) {
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void echo(Socket socket) {
            // Try-with-resources on the existing variable closes the socket when the peer ends its
            // stream or an IOException occurs.
            try (socket) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // The copy is taken before echoing and under the same lock that received()
                    // uses, so a reader never sees a half-written chunk.
                    synchronized (mReceived) {
                        mReceived.write(buffer, 0, len);
                    }
                    out.write(buffer, 0, len);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
        }

        public int port() {
            return mServerSocket.getLocalPort();
        }

        public String received() {
            synchronized (mReceived) {
                // ISO-8859-1 maps each byte to exactly one char, so any bytes, not only text, come
                // back unchanged.
                return mReceived.toString(StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        public void close() throws IOException {
            // Only stops accepting; connections already open keep echoing until their peers close
            // them.
            mServerSocket.close();
        }
    }
}
