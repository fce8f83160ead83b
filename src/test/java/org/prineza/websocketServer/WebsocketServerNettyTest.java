package org.prineza.websocketServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.config;
import static org.prineza.TestSupport.request;
import static org.prineza.TestSupport.startServer;
import static org.prineza.TestSupport.wstunnelRequest;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
            String head = request(socket, wstunnelRequest("username: alice\r\n"));
            assertTrue(head.startsWith("HTTP/1.1 101"), head);

            byte[] hello = "SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII);
            socket.getOutputStream().write(hello);
            assertEquals("SSH-2.0-OpenSSH_9.2\r\n",
                    new String(socket.getInputStream().readNBytes(hello.length), StandardCharsets.US_ASCII));
        }
        assertEquals("SSH-2.0-OpenSSH_9.2\r\n", mEcho.received());
    }
}
