/*
 * Accepts TCP clients and, on a pool thread, reads three lines from each: a username, a target
 * host and a protocol line. A protocol line starting with SSH selects the SSH config for that
 * host. A gRPC-type config starts a WebsocketToSSHClient over a TLS channel to the host, and a
 * direct-type config pipes bytes to the configured address through a Forwarder. In both cases the
 * protocol line, already consumed, is handed on as the first bytes. The accept loop runs until
 * close(); a failure to bind exits the process, and other I/O errors restart run() up to ten
 * times.
 */
package org.prineza.websocketServer;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.TlsChannelCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prineza.classes.Forwarder;
import org.prineza.classes.MyLog;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WsTunnelConfig;

public class ProtocolManagerServer extends Thread {
    public static final String PROTOCOL_SSH = "SSH";
    private final int mListenPort;
    private String mListenAddress;
    private final List<WsTunnelConfig> mWsTunnelConfigs;
    private ServerSocket mServerSocket;
    private final ExecutorService mForwarderExecutorService;
    private final AtomicBoolean mClose = new AtomicBoolean(false);
    private int retryCont = 0;
    private MyLog logger = new MyLog(ProtocolManagerServer.class);

    /**
     * @param listenPort Listen port
     * @param wsTunnelConfigs Are configs of recognizable protocols
     */
    public ProtocolManagerServer(int listenPort, List<WsTunnelConfig> wsTunnelConfigs){
        // Listens on all IPv4 interfaces.
        this(listenPort, "0.0.0.0", wsTunnelConfigs);
    }

    public ProtocolManagerServer(int listenPort, String listenAddress,
                                 List<WsTunnelConfig> wsTunnelConfigs){
        mListenPort = listenPort;
        mListenAddress = listenAddress;
        mWsTunnelConfigs = wsTunnelConfigs;
        mForwarderExecutorService = Executors.newCachedThreadPool();
        retryCont = 0;
    }

    @Override
    public void run() {
        try {
            // With a null address the socket binds to the wildcard address, and the address it
            // reports is stored for getListenAddress.
            if (mListenAddress != null)
                mServerSocket = new ServerSocket(mListenPort, 0, InetAddress.getByName(mListenAddress));
            else {
                mServerSocket = new ServerSocket(mListenPort);
                mListenAddress = mServerSocket.getInetAddress().getHostAddress();
            }
            // close() sets mClose and closes the server socket, which makes accept throw; the
            // catch then sees mClose set and does not retry.
            while (!mClose.get() && !isInterrupted()){
                Socket socket = mServerSocket.accept();
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                // read the client's lines on a pool thread, so that a client that sends nothing holds up no other
                mForwarderExecutorService.execute(() -> {
                    try {
                        InputStream in = socket.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String username = reader.readLine();
                        String host = reader.readLine();
                        String line = reader.readLine();
                        if (line != null) {
                            if (line.startsWith(PROTOCOL_SSH)) {
                                logger.getLogger().info("incoming ssh");
                                WsTunnelConfig sshConfig = findProtocol(PROTOCOL_SSH, host);
                                if (sshConfig == null){
                                    logger.getLogger().error("there is no ssh config");
                                    socket.close();
                                    return;
                                }
                                // readLine drops the line ending, so CRLF is appended before the
                                // line is turned into the bytes that the tunnel must send first.
                                line += "\r\n";
                                byte[] alreadyReadData = line.getBytes(StandardCharsets.US_ASCII);
                                if (WsTunnelConfig.TYPE_GRPC.equals(sshConfig.type)) {
                                    // The client-supplied host is the gRPC target, with the port
                                    // taken from the matching config.
                                    ManagedChannel channel = Grpc.newChannelBuilderForAddress(host, sshConfig.port,
                                            TlsChannelCredentials.create()).build();
                                    WebsocketToSSHClient websocketToSSHClient = new WebsocketToSSHClient(UUID.randomUUID().toString(),
                                            username, channel,socket.getInputStream(), socket.getOutputStream(), alreadyReadData);
                                    websocketToSSHClient.start();
                                } else if (WsTunnelConfig.TYPE_DIRECT.equals(sshConfig.type)) {
                                    // A direct tunnel connects to the config's addressIp, not to
                                    // the client-supplied host.
                                    Socket dest = new Socket(sshConfig.addressIp, sshConfig.port);
                                    dest.setTcpNoDelay(true);
                                    mForwarderExecutorService.execute(new Forwarder(socket, dest, alreadyReadData));
                                } else
                                    socket.close();
                            } else
                                socket.close();
                        } else
                            socket.close();

                    } catch (IOException e){
                        logger.getLogger().warn("Error in protocol manager client : " + e.getMessage());
                        Util.closeClosable(socket);
                    }
                });
            }
        } catch (IOException e) {
            // An address already in use cannot be recovered by retrying, so the server shuts down
            // and the JVM exits with status 1.
            if (e instanceof BindException){
                logger.getLogger().error("Protocol manager closed : Can not bind to port " + mListenPort + ". Address already in use");
                close();
                System.exit(1);
            } else {
                // retryCont is checked before it is incremented: at 9 the test 9 < 10 passes and
                // the count becomes 10, so the next failure stops. Each retry closes the old
                // socket and calls run() recursively on this thread.
                if (!mClose.get() && !isInterrupted() && retryCont++ < 10){
                    logger.getLogger().info("try to re-run protocol manager");
                    Util.closeClosable(mServerSocket);
                    run();
                } else {
                    logger.getLogger().error("Protocol manager closed : ", e);
                    close();
                }
            }
        }
    }

    public void close(){
        // getAndSet makes close() run once; any later call returns at once.
        if (mClose.getAndSet(true))
            return;
        Util.closeClosable(mServerSocket);
        mForwarderExecutorService.shutdown();
        interrupt();
    }

    /**
     * A config matches when its protocolName equals the name mapped from the given key and its
     * host equals the client's host, where a null host matches only a null config host; the first
     * match in list order wins.
     */
    private WsTunnelConfig findProtocol(String protocol, String host){
        if (mWsTunnelConfigs == null)
            return null;
        for (WsTunnelConfig config : mWsTunnelConfigs){
            if (Objects.equals(config.protocolName, WsTunnelConfig.protocolNames.get(protocol)) &&
                    Objects.equals(host, config.host)){
                return config;
            }
        }
        return null;
    }

    public int getListenPort() {
        return mListenPort;
    }

    public String getListenAddress() {
        return mListenAddress;
    }
}
