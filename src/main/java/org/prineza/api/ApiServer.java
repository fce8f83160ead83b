package org.prineza.api;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.prineza.websocketServer.WebsocketServerNetty;

public class ApiServer {
    private final Server mServer;

    public ApiServer(WebsocketServerNetty websocketServerNetty) {
        // Binds to the loopback address only, so the API is reachable just from this host, with no
        // TLS. The port comes from apiListenPort.
        this(websocketServerNetty, NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", websocketServerNetty.getConfig().apiListenPort), InsecureServerCredentials.create()));
    }

    public ApiServer(WebsocketServerNetty websocketServerNetty, ServerBuilder<?> builder){
        // The service is added before build(); the built server serves only what the builder held
        // at that point.
        builder.addService(new ApiService(websocketServerNetty));
        mServer = builder.build();
    }

    public void start() throws IOException {
        mServer.start();
    }

    public void awaitTermination() throws InterruptedException {
        mServer.awaitTermination();
    }

    public void shutDownApiServer() {
        // Stops accepting new calls; calls already running finish before awaitTermination returns.
        mServer.shutdown();
    }
}
