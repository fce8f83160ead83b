/*
 * Accepts WebSocket frames from a client and forwards their payload bytes over a lazily opened TCP
 * connection to the configured destination, optionally with TLS and a traffic-recording handler.
 * The first frame starts the connect on the client channel's event loop. Frames arriving while
 * that connect is pending are queued as listeners on the same future, and later frames are written
 * straight away. Client reads are requested explicitly, first when the WebSocket handshake
 * completes and then after each successful write to the destination. Replies from the destination
 * travel back through WebsocketOutboundHandler.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WebsocketConfig;

@ChannelHandler.Sharable
public class WebsocketInboundHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
    private static final MyLog logger = new MyLog(WebsocketInboundHandler.class);
    private final WebsocketConfig mWebsocketConfig;
    private final String host;
    /**
     * Null until the first frame starts the connect; it is set from the connect future right away,
     * before the connection is up, so later frames take the other branches.
     */
    private Channel outboundChannel;
    /**
     * Lets frames that arrive before the connection completes wait for it; isDone decides between
     * queueing on it and writing directly.
     */
    private ChannelFuture mConnectFuture;

    private final String username;
    private final boolean recordTraffic;
    private final TrafficPlanManager mManager;
    /**
     * One bootstrap per handler instance, configured and used only when the first frame arrives.
     */
    private final Bootstrap mBootstrap;

    public WebsocketInboundHandler(WebsocketConfig websocketConfig, String host, String username, boolean recordTraffic, TrafficPlanManager manager){
        mWebsocketConfig  = websocketConfig;
        this.host = host;
        this.username = username;
        this.recordTraffic = recordTraffic;
        mManager = manager;
        mBootstrap = new Bootstrap();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, WebSocketFrame msg) throws Exception {
        if (outboundChannel == null) {
            // SimpleChannelInboundHandler releases msg once channelRead0 returns, so an extra
            // reference keeps the frame alive until the asynchronous connect finishes. The frame
            // and its content share one reference count, so the later write consumes it, or the
            // failure branch releases it.
            final WebSocketFrame msgCopy = msg.retain();
            // Reusing the client channel's event loop and channel class makes the destination
            // channel's callbacks run on the same event loop as this handler.
            mBootstrap.group(ctx.channel().eventLoop()).channel(ctx.channel().getClass())
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel socketChannel) throws Exception {
                            ChannelPipeline p = socketChannel.pipeline();
                            if (recordTraffic) {
                                // Added first in the destination pipeline, so it sees incoming
                                // bytes before any ssl handler decrypts them; it runs on this
                                // handler's executor.
                                p.addLast(ctx.executor(), "traffic_handler", new InboundTrafficPlanHandler(username, mManager));
                            }
                            if (mWebsocketConfig.useSSL) {
                                SslContext sslContext = SslContextBuilder.forClient().build();
                                // The host and destination port are given to the TLS engine so it
                                // knows which server the client-side handshake is for.
                                p.addLast("ssl", sslContext.newHandler(socketChannel.alloc(), host, mWebsocketConfig.destPort));
                            }
                            // Last in the pipeline, it gets plain bytes and writes them back to
                            // the client channel as binary frames.
                            p.addLast(new WebsocketOutboundHandler(ctx.channel()));
                        }
                    })
                    .option(ChannelOption.AUTO_READ, false)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true);

            // Auto-read is off for the destination channel, so it reads only when
            // WebsocketOutboundHandler asks. connect returns at once, and its outcome is handled
            // in the listener below.
            ChannelFuture future = mBootstrap.connect(mWebsocketConfig.destAddress, mWebsocketConfig.destPort);
            outboundChannel = future.channel();
            mConnectFuture = future;
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        sendToOutbound(ctx, msgCopy);
                        // The connection can drop again before this point, so the flush is
                        // guarded.
                        if (outboundChannel.isActive()) {
                            outboundChannel.flush();
                        }
                    } else {
                        // No write will take ownership of the retained first frame, so it is
                        // released here and the client channel closed.
                        ReferenceCountUtil.safeRelease(msgCopy);
                        logger.getLogger().warn("Error when connecting to Websocket dest server {}", channelFuture.cause().getMessage());
                        Util.closeOnFlush(ctx.channel());

                    }
                }
            });
        } else if (!mConnectFuture.isDone()) {
            // the connect is still pending: send the frame after the first one
            final WebSocketFrame msgCopy = msg.retain();
            // Netty notifies listeners in the order they were added, so queued frames follow the
            // first frame in arrival order.
            mConnectFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (channelFuture.isSuccess()) {
                        sendToOutbound(ctx, msgCopy);
                        outboundChannel.flush();
                    } else {
                        // On a failed connect the first frame's listener already closes the
                        // client, so this one only drops its retained frame.
                        ReferenceCountUtil.safeRelease(msgCopy);
                    }
                }
            });
        } else {
            // Retained because the write outlives this call while SimpleChannelInboundHandler
            // releases msg after it returns.
            sendToOutbound(ctx, msg.retain());
        }
    }

    /**
     * Writes only the frame's payload, so the destination receives a raw byte stream without
     * WebSocket framing. Nothing is flushed here; flushing happens in channelReadComplete or the
     * connect listeners. The caller must pass a retained frame, since the write consumes that
     * reference.
     */
    private void sendToOutbound(final ChannelHandlerContext inContext, WebSocketFrame msg) {
        if (outboundChannel.isActive()) {
            outboundChannel.write(msg.content()).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending websocket data to dest websocket. {}", channelFuture.cause().getMessage());
                        // Both sides are closed on a failed write so neither connection stays half
                        // open.
                        inContext.close();
                        outboundChannel.close();
                    } else {
                        // The next client frame is requested only once this one is written,
                        // bounding buffered data to one frame.
                        inContext.read();
                    }
                }
            });
        } else {
            // Destination gone: the retained reference is dropped and the client channel closed.
            ReferenceCountUtil.safeRelease(msg);
            Util.closeOnFlush(inContext.channel());
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (outboundChannel != null && outboundChannel.isActive()) {
            outboundChannel.flush();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // Frame reading starts once the WebSocket upgrade is done; every further read comes
            // from sendToOutbound.
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Closes the destination connection when the client channel goes inactive.
        Util.closeOnFlush(outboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // I/O errors such as a reset peer are logged by message only, others with their stack
        // trace; closing the channel then leads to channelInactive closing the destination too.
        if(cause instanceof IOException){
            logger.getLogger().info(cause.getMessage());
        }else {
            logger.getLogger().error("Error in websocket messenger", cause);
        }
        ctx.close();
    }
}
