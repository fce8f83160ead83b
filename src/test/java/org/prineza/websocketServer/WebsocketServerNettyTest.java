/*
 * Runs the Netty server with the default test config against an echo destination and talks to it
 * over raw sockets or a WebSocket client. It checks wstunnel forwarding, the mode that shifts
 * bytes by the day of the month, WebSocket frames relayed to a TCP destination, raw passthrough to
 * a ws destination, and the status codes of refused requests. Each test gets a fresh echo and
 * server, and Echo.received reports what the destination got.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.config;
import static org.prineza.TestSupport.encoded;
import static org.prineza.TestSupport.request;
import static org.prineza.TestSupport.startServer;
import static org.prineza.TestSupport.traditionalRequest;
import static org.prineza.TestSupport.wstunnelRequest;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.TestSupport.Echo;
import org.prineza.websocketServer.configs.PrinezaConfig;

class WebsocketServerNettyTest {
    @TempDir
    Path dir;
    private Echo mEcho;
    private PrinezaConfig mConfig;
    private WebsocketServerNetty mServer;

    @BeforeEach
    void setUp() throws Exception {
        mEcho = new Echo();
        mConfig = config(dir, mEcho.port());
        mServer = startServer(mConfig);
    }

    @AfterEach
    void tearDown() throws Exception {
        mServer.close();
        mEcho.close();
    }

    @Test
    void wstunnelForwardsToSshServer() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
            // A wstunnel upgrade carrying a username header, which must be answered 101 before any
            // payload is sent.
            String head = request(socket, wstunnelRequest("username: alice\r\n"));
            assertTrue(head.startsWith("HTTP/1.1 101"), head);

            byte[] hello = "SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII);
            socket.getOutputStream().write(hello);
            assertEquals("SSH-2.0-OpenSSH_9.2\r\n",
                    new String(socket.getInputStream().readNBytes(hello.length), StandardCharsets.US_ASCII));
        }
        // The destination saw the bytes unchanged, so the reply was echoed and not produced by the
        // server.
        assertEquals("SSH-2.0-OpenSSH_9.2\r\n", mEcho.received());
    }

    @Test
    void usersLinesWithAndWithoutMaxTrafficAreBothAccepted() throws Exception {
        // Alice's line has a third field and bob's has two; both forms must still allow an
        // upgrade.
        Files.writeString(Path.of(mConfig.usersFilePath), "alice noexpire 50\nbob noexpire\n");
        for (String username : new String[]{"bob", "alice"}) {
            try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
                String head = request(socket, wstunnelRequest("username: " + username + "\r\n"));
                assertTrue(head.startsWith("HTTP/1.1 101"), username + " -> " + head);
            }
        }
    }

    @Test
    void obfuscatedWstunnelShiftsBytesByTheDayOfMonth() throws Exception {
        // The UTC day of the month, 1 to 31, as the shift amount; for example, on day 5 the client
        // sends 'S' (83) as 88, the destination gets 83 and the client receives 78.
        byte day = (byte) Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
        byte[] hello = "SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] shifted = new byte[hello.length];
        for (int i = 0; i < hello.length; i++) {
            shifted[i] = (byte) (hello[i] + day);
        }
        try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
            // The only difference from the plain wstunnel request is the added Sec-WebSocket-Key
            // header.
            String head = request(socket, wstunnelRequest("username: alice\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n"));
            assertTrue(head.startsWith("HTTP/1.1 101"), head);

            socket.getOutputStream().write(shifted);
            byte[] reply = socket.getInputStream().readNBytes(hello.length);
            for (int i = 0; i < hello.length; i++) {
                // Compared as ints: for day 1 to 31, hello[i] - day stays within -18 to 112, so
                // the signed reply byte must equal it exactly.
                assertEquals(hello[i] - day, reply[i]);
            }
        }
        assertEquals("SSH-2.0-OpenSSH_9.2\r\n", mEcho.received());
    }

    @Test
    void traditionalWebsocketRelaysFramesToTcpDestination() throws Exception {
        // Hands binary frames from the client's thread to the test thread; poll below waits up to
        // 10 seconds.
        BlockingQueue<ByteBuffer> replies = new LinkedBlockingQueue<>();
        WebSocketClient client = new WebSocketClient(
                new URI("ws://127.0.0.1:" + mConfig.listenPort + "/ws?u=" + encoded("alice"))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Only binary replies are kept, since the server is expected to answer a binary
                // frame with one.
                replies.add(bytes);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(client.connectBlocking(10, TimeUnit.SECONDS));
        client.send("ping".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer reply = replies.poll(10, TimeUnit.SECONDS);
        client.closeBlocking();

        assertEquals("ping", StandardCharsets.US_ASCII.decode(reply).toString());
        // The destination got only the payload, without WebSocket framing.
        assertEquals("ping", mEcho.received());
    }

    @Test
    void framesOfOneReadAllReachTheTcpDestination() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
            assertTrue(request(socket, traditionalRequest("/ws", "alice")).startsWith("HTTP/1.1 101"));
            // two masked binary frames in one write, the second one arrives while the destination connects
            socket.getOutputStream().write(new byte[]{(byte) 0x82, (byte) 0x82, 0, 0, 0, 0, 'a', 'b',
                    (byte) 0x82, (byte) 0x82, 0, 0, 0, 0, 'c', 'd'});
            // Each frame is 0x82 (final frame, binary), 0x82 (masked, length 2), a zero mask and
            // two payload bytes; the loop waits up to 100 × 50 ms for all four bytes.
            for (int i = 0; i < 100 && mEcho.received().length() < 4; i++) {
                Thread.sleep(50);
            }
        }
        assertEquals("abcd", mEcho.received());
    }

    @Test
    void websocketWithWsDestinationForwardsRawBytes() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
            // the echo sends the forwarded request back
            assertTrue(request(socket, traditionalRequest("/raw", "alice")).startsWith("GET /raw?u=" + encoded("alice") + " HTTP/1.1\r\n"));
            // After the forwarded head, bytes pass through unframed in both directions.
            socket.getOutputStream().write("raw".getBytes(StandardCharsets.US_ASCII));
            assertEquals("raw", new String(socket.getInputStream().readNBytes(3), StandardCharsets.US_ASCII));
        }
        // The destination saw the upgrade request, ending in a blank line, followed directly by
        // the raw bytes.
        assertTrue(mEcho.received().endsWith("\r\n\r\nraw"), mEcho.received());
    }

    @Test
    void refusedRequests() throws Exception {
        // Expected codes: no username header gives 401, no Host gives 404, no Upgrade gives 406,
        // the users old and nobody give 401, and an unknown path gives 406.
        String[][] cases = {
                {"GET / HTTP/1.1\r\nHost: example.com\r\nUpgrade: websocket\r\n\r\n", "401"},
                {"GET / HTTP/1.1\r\nUpgrade: websocket\r\nusername: alice\r\n\r\n", "404"},
                {"GET / HTTP/1.1\r\nHost: example.com\r\nusername: alice\r\n\r\n", "406"},
                {traditionalRequest("/ws", "old"), "401"},
                {traditionalRequest("/ws", "nobody"), "401"},
                {traditionalRequest("/other", "alice"), "406"},
        };
        for (String[] c : cases) {
            try (Socket socket = new Socket("127.0.0.1", mConfig.listenPort)) {
                String head = request(socket, c[0]);
                assertTrue(head.startsWith("HTTP/1.1 " + c[1]), c[0] + " -> " + head);
            }
        }
        // No refused request reached the destination.
        assertEquals("", mEcho.received());
    }
}
