/*
 * Relays a client connection to the fixed destination in WebsocketConfig, opening the outbound
 * connection lazily on the first read. A decoded HttpRequest is first turned back into raw bytes.
 * The first buffer is copied and held until the connect succeeds, and later reads go straight
 * through sendToOutbound. The outbound pipeline may meter traffic and may add TLS, and it always
 * ends in ForwardOutboundHandler, which relays replies to the client channel. Each successful
 * write asks the client side for another read, flushes happen at read-complete, and
 * channelInactive hands the destination channel to Util.closeOnFlush.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.bootstrap.Bootstrap;
import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.PooledByteBufAllocator;
import io.grpc.netty.shaded.io.netty.buffer.UnpooledHeapByteBuf;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.channel.ChannelInitializer;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.embedded.EmbeddedChannel;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpRequest;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpRequestEncoder;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContextBuilder;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WebsocketConfig;

/**
 * This handler is used when no filters need to be done with the incoming packet.
 * Packets are sent right away to their destination
 */
@ChannelHandler.Sharable
public class ForwardInboundHandler extends ChannelInboundHandlerAdapter {

    private static final MyLog logger = new MyLog(ForwardInboundHandler.class);

    /**
     * Supplies destAddress and destPort for the connect and the useSSL flag.
     */
    private final WebsocketConfig mWebsocketConfig;

    /**
     * Used only as the peer host name for the TLS handler; the connect itself goes to destAddress.
     */
    private final String host;

    /**
     * Null until the first read, then set from the connect future before connecting finishes, so a
     * non-null value does not mean the channel is connected.
     */
    private Channel outboundChannel;

    /**
     * One Bootstrap per handler instance, configured on the first read.
     */
    private final Bootstrap mBootstrap;

    private final String username;

    /**
     * When true, an InboundTrafficPlanHandler is put in the outbound pipeline, and the flag is
     * also handed to ForwardOutboundHandler.
     */
    private final boolean recordTraffic;

    private final TrafficPlanManager mManager;

    public ForwardInboundHandler(WebsocketConfig websocketConfig, String host, String username,
                          boolean recordTraffic, TrafficPlanManager manager) {


        mWebsocketConfig = websocketConfig;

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
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {


        // A throwaway EmbeddedChannel with HttpRequestEncoder re-encodes the decoded request, and
        // readOutbound takes the first encoded message, so the code below can treat msg as a
        // ByteBuf.
        if (msg instanceof HttpRequest) {

            EmbeddedChannel embeddedChannel = new EmbeddedChannel(new HttpRequestEncoder());

            embeddedChannel.writeOutbound(msg);

            msg = embeddedChannel.readOutbound();
        }



        if (outboundChannel == null) {


            // From here on msg is assumed to be a ByteBuf; any other type fails this cast.
            ByteBuf msgBuf = (ByteBuf) msg;

            // Connecting is asynchronous and the original is released right away, so its readable
            // bytes are copied into a heap buffer with the same capacity and maxCapacity;
            // writeBytes also advances msgBuf's reader index.
            final UnpooledHeapByteBuf msgCopy = new UnpooledHeapByteBuf(new
                    PooledByteBufAllocator(false),
                    msgBuf.capacity(), msgBuf.maxCapacity());

            msgCopy.writeBytes(msgBuf);

            ReferenceCountUtil.safeRelease(msgBuf);

            // The outbound channel runs on the client channel's event loop and uses the same
            // channel class, so both sides' callbacks run on one thread.
            mBootstrap.group(ctx.channel().eventLoop())
                    .channel(ctx.channel().getClass());


            mBootstrap.handler(new ChannelInitializer<Channel>() {
                @Override
                protected void initChannel(Channel socketChannel) throws Exception {

                    ChannelPipeline p = socketChannel.pipeline();

                    if (recordTraffic) {

                        // Added with ctx.executor(), so the metering runs on the client context's
                        // executor rather than the new channel's.
                        p.addLast(ctx.executor(), "traffic_handler", new InboundTrafficPlanHandler
                                (username, mManager));
                    }

                    // A client TLS context is built with defaults for each new channel; host and
                    // destPort are passed to newHandler as the peer's host and port.
                    if (mWebsocketConfig.useSSL) {

                        SslContext sslContext = SslContextBuilder.forClient().build();

                        p.addLast("ssl", sslContext.newHandler(socketChannel.alloc(), host,
                                mWebsocketConfig.destPort));
                    }


                    // Given the client channel so that data read from the destination is written
                    // back to the client.
                    p.addLast(new ForwardOutboundHandler(ctx.channel(), username, recordTraffic));

                }
            });


            // With AUTO_READ off, the destination is read only when ForwardOutboundHandler asks:
            // once at channelActive and again after each successful write to the client.
            mBootstrap.option(ChannelOption.AUTO_READ, false);
            mBootstrap.option(ChannelOption.TCP_NODELAY, true);


            mBootstrap.option(ChannelOption.SO_KEEPALIVE, true);


            ChannelFuture future = null;


            future = mBootstrap.connect(mWebsocketConfig.destAddress, mWebsocketConfig.destPort);

            // Set before the connect completes, so any read that arrives meanwhile takes the else
            // branch below.
            outboundChannel = future.channel();

            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    if (channelFuture.isSuccess()) {


                        // sendToOutbound only writes, so the held first message is flushed
                        // explicitly here.
                        sendToOutbound(ctx, msgCopy);

                        if (outboundChannel.isActive()) {

                            outboundChannel.flush();

                        }

                    } else {

                        // Nothing else owns the copy once the connect fails, so it is released
                        // here before the client channel is closed.
                        ReferenceCountUtil.safeRelease(msgCopy);

                        logger.getLogger().warn("Error when connecting to Websocket dest server {}",
                                channelFuture.cause().getMessage());

                        Util.closeOnFlush(ctx.channel());

                    }

                }
            });


        } else {

            // Later reads, including re-encoded HTTP requests, are written directly.
            sendToOutbound(ctx, msg);
        }
    }


    /**
     * Writes without flushing; the flush comes from channelReadComplete or the connect listener. A
     * failed write closes both channels, and a successful one requests the next client read. If
     * the destination is inactive, the message is released because no write took it over, and the
     * client channel is closed.
     */
    private void sendToOutbound(ChannelHandlerContext inContext, Object msg) {

        if (outboundChannel.isActive()) {
            outboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    if (!channelFuture.isSuccess()) {

                        logger.getLogger().warn("Error when sending TCP data to dest TCP. {}",
                                channelFuture.cause().getMessage());

                        inContext.close();

                        outboundChannel.close();


                    } else {
                        // past things are ok, read more
                        inContext.read();

                    }
                }
            });
        } else {

            // close connection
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

        // The null check covers a read-complete before the first read has created the connection.
        if (outboundChannel != null && outboundChannel.isActive()) {

            outboundChannel.flush();
        }

    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        // Once the websocket handshake completes, one read is requested to start pulling client
        // data; all other events pass on unchanged.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {

            ctx.read();

        } else {
            super.userEventTriggered(ctx, evt);
        }


    }

    /**
     * Close the channels on channel disconnection
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        // Passes the destination channel to Util.closeOnFlush when the client side goes away.
        Util.closeOnFlush(outboundChannel);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws
            Exception {

        // IOExceptions are logged at info with only their message, and anything else at error with
        // its stack trace; in both cases the client channel is closed.
        if (cause instanceof IOException) {

            logger.getLogger().info(cause.getMessage());

        } else {

            logger.getLogger().error("Error in websocket messenger", cause);

        }

        ctx.close();
    }
}
