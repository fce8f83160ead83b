/*
 * Tests the thread-based WebsocketServer, built from hand-made config objects, together with its
 * static helpers for trojan users. The first test trusts the gRPC test CA as the JVM default, puts
 * a plain echo behind a wstunnel config and a TLS echo behind a WebSocket config, and runs the
 * server on a daemon thread until closed. It checks forwarding, the cases that close the
 * connection or get no reply, the refusal of an expired user, and TLS name checking of the
 * destination. The second test edits a temporary JSON config and checks the share URLs that are
 * built.
 */
package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.freePort;
import static org.prineza.TestSupport.request;
import static org.prineza.TestSupport.traditionalRequest;
import static org.prineza.TestSupport.waitForPort;
import static org.prineza.TestSupport.wstunnelRequest;

import com.google.gson.JsonObject;

import io.grpc.netty.shaded.io.netty.handler.ssl.JdkSslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslProvider;
import io.grpc.testing.TlsTesting;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prineza.TestSupport.Echo;
import org.prineza.classes.User;
import org.prineza.websocketServer.configs.PrinezaConfig;
import org.prineza.websocketServer.configs.WebsocketConfig;
import org.prineza.websocketServer.configs.WsTunnelConfig;

/**
 * The older thread-based server and the trojan user tool.
 */
class WebsocketServerTest {
    @TempDir
    Path dir;

    @Test
    void forwardsWstunnelAndTraditionalWebsocket() throws Exception {
        // the JVM's default TLS trusts the test CA, the TLS destination uses the test certificate
        SSLContext.setDefault(((JdkSslContext) SslContextBuilder.forClient().sslProvider(SslProvider.JDK)
                .trustManager(TlsTesting.loadCert("ca.pem")).build()).context());
        // The server side of the TLS echo uses the test certificate and key.
        SSLContext serverContext = ((JdkSslContext) SslContextBuilder.forServer(TlsTesting.loadCert("server1.pem"),
                TlsTesting.loadCert("server1.key")).sslProvider(SslProvider.JDK).build()).context();
        try (Echo ssh = new Echo();
             Echo tls = new Echo(serverContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()))) {
            // Requests with Host example.com go directly to the SSH echo.
            WsTunnelConfig tunnel = new WsTunnelConfig();
            tunnel.protocolName = "ssh";
            tunnel.host = "example.com";
            tunnel.type = WsTunnelConfig.TYPE_DIRECT;
            tunnel.addressIp = "127.0.0.1";
            tunnel.port = ssh.port();
            // The port comes from freePort and nothing listens on it, so connecting to this
            // destination fails.
            WsTunnelConfig down = new WsTunnelConfig();
            down.protocolName = "ssh";
            down.host = "down.example.com";
            down.type = WsTunnelConfig.TYPE_DIRECT;
            down.addressIp = "127.0.0.1";
            down.port = freePort();
            // The type matches neither kind the server handles, and no address or port is set.
            WsTunnelConfig odd = new WsTunnelConfig();
            odd.protocolName = "ssh";
            odd.host = "odd.example.com";
            odd.type = "other";
            // Frames from WebSocket clients go to the TLS echo; the name checked against its
            // certificate comes from the request's Host.
            WebsocketConfig websocket = new WebsocketConfig();
            websocket.destAddress = "127.0.0.1";
            websocket.destPort = tls.port();
            PrinezaConfig config = new PrinezaConfig();
            config.listenPort = freePort();
            config.wstunnelConfigs = List.of(tunnel, down, odd);
            config.websocketConfig = List.of(websocket);
            // Alice's expiry lies in the future and old's has passed, so old is refused with 401.
            WebsocketServer server = new WebsocketServer(config, new ConcurrentHashMap<>(),
                    new ProtocolManagerServer(freePort(), "127.0.0.1", config.wstunnelConfigs),
                    new User[]{new User("alice", "2099-01-01"), new User("old", "2020-01-01")});
            // A daemon thread does not keep the JVM alive; waitForPort blocks until the listener
            // accepts.
            Thread thread = new Thread(server);
            thread.setDaemon(true);
            thread.start();
            waitForPort(config.listenPort);
            try {
                // a tunnel that sends nothing holds up no other
                try (Socket idle = wstunnel(config.listenPort, "example.com");
                     Socket socket = wstunnel(config.listenPort, "example.com")) {
                    // One tunnel stays idle while this one must still get its 21 bytes back.
                    socket.getOutputStream().write("SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII));
                    assertEquals("SSH-2.0-OpenSSH_9.2\r\n", new String(socket.getInputStream().readNBytes(21), StandardCharsets.US_ASCII));
                }
                // no config for the host, the SSH server down, a type of neither kind, not a GET: the connection is closed
                for (String host : new String[]{"other.example.com", "down.example.com", "odd.example.com"}) {
                    try (Socket socket = wstunnel(config.listenPort, host)) {
                        socket.getOutputStream().write("SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII));
                        assertEquals(-1, socket.getInputStream().read(), host);
                    }
                }
                try (Socket socket = new Socket("127.0.0.1", config.listenPort)) {
                    // A POST gets no response head at all, so request returns an empty string.
                    assertEquals("", request(socket, "POST / HTTP/1.1\r\nHost: example.com\r\n\r\n"));
                }
                try (Socket socket = new Socket("127.0.0.1", config.listenPort)) {
                    assertTrue(request(socket, traditionalRequest("/ws", "old")).startsWith("HTTP/1.1 401"));
                }
                // the destination's certificate is not for example.com
                try (Socket socket = new Socket("127.0.0.1", config.listenPort)) {
                    // The upgrade succeeds, but the TLS connection for example.com fails on the
                    // first frame, so the client socket is closed.
                    assertTrue(request(socket, traditionalRequest("/ws", "alice")).startsWith("HTTP/1.1 101"));
                    socket.getOutputStream().write(new byte[]{(byte) 0x82, (byte) 0x84, 1, 2, 3, 4, 0, 0, 0, 0});
                    assertEquals(-1, socket.getInputStream().read());
                }
                try (Socket socket = new Socket("127.0.0.1", config.listenPort)) {
                    // The Host is changed to a name the test certificate covers, so the TLS
                    // handshake can succeed.
                    String request = traditionalRequest("/ws", "alice").replace("example.com", "foo.test.google.fr");
                    assertTrue(request(socket, request).startsWith("HTTP/1.1 101"));
                    // a masked binary frame "ping", answered by an unmasked binary frame
                    socket.getOutputStream().write(new byte[]{(byte) 0x82, (byte) 0x84, 1, 2, 3, 4,
                            'p' ^ 1, 'i' ^ 2, 'n' ^ 3, 'g' ^ 4});
                    // Two header bytes (0x82, then length 4 with no mask) and then the payload,
                    // which starts at offset 2.
                    byte[] frame = socket.getInputStream().readNBytes(6);
                    assertEquals("ping", new String(frame, 2, 4, StandardCharsets.US_ASCII));
                }
                // The TLS echo got the unmasked payload.
                assertEquals("ping", tls.received());
            } finally {
                server.close();
            }
        }
    }

    private static Socket wstunnel(int port, String host) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // Swapping example.com for another host selects the wstunnel config by Host header.
        String head = request(socket, wstunnelRequest("username: alice\r\n").replace("example.com", host));
        assertTrue(head.startsWith("HTTP/1.1 101"), head);
        return socket;
    }

    @Test
    void trojanUserIsAddedAndItsUrlBuilt() throws Exception {
        File config = dir.resolve("config.json").toFile();
        // The file already holds one password and ssl.sni, and both must survive the edit.
        Files.writeString(config.toPath(), "{\"password\":[\"other\"],\"ssl\":{\"sni\":\"example.com\"}}");

        // Returns the parsed JSON and writes the file back with a password added for alice.
        JsonObject json = WebsocketServer.addTrojanUser(config, "alice");
        assertEquals("example.com", json.getAsJsonObject("ssl").get("sni").getAsString());
        String saved = Files.readString(config.toPath());
        assertTrue(saved.contains("\"other\"") && saved.contains("\"WVd4cFkyVT0\\u003d\""), saved);

        // Password, server host and port 443, sni, ws type, host and the percent-encoded path
        // /ws?u=<encoded name>, then the username as the fragment.
        assertEquals("trojan://WVd4cFkyVT0=@vpn.example.com:443?security=tls&sni=example.com&alpn=http%2F1.1"
                        + "&type=ws&host=example.com&path=%2Fws%3Fu%3DYWxpY2U%3D#alice",
                WebsocketServer.createTrojanConfig("vpn.example.com", "example.com", "alice"));
        // A non-ASCII host is percent-encoded from its UTF-8 bytes, so é becomes %C3%A9.
        assertTrue(WebsocketServer.createTrojanConfig("vpn.example.com", "café.example", "alice").contains("&sni=caf%C3%A9.example&"));
    }
}
