/*
 * Relays a client connection to the host and port given at construction, in the same pattern as
 * ForwardInboundHandler but without the HTTP re-encoding or TLS. The first read creates the
 * connection on the client's event loop with AUTO_READ off; that first buffer is copied and sent
 * once connected, and later messages are written directly. The destination pipeline may meter
 * traffic and always ends in SshTargetHandler, which is given the client channel. Each successful
 * write requests the next client read, flushes happen at read-complete, and channelInactive hands
 * the destination to Util.closeOnFlush.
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
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.Util;

@ChannelHandler.Sharable
public class SshInboundHandler extends ChannelInboundHandlerAdapter {

    private final static MyLog logger = new MyLog(SshInboundHandler.class);

    private final String sshHost;

    private final int sshPort;

    private final Bootstrap mBootstrap;

    /**
     * Null until the first read, then set from the connect future immediately, so a non-null value
     * does not mean the channel is connected.
     */
    private Channel outboundChannel;

    private final String username;

    /**
     * When true, InboundTrafficPlanHandler is placed before SshTargetHandler, and the flag is also
     * passed to SshTargetHandler.
     */
    private boolean recordTraffic;


    private final TrafficPlanManager mManager;


    public SshInboundHandler(String sshHost, int sshPort, String username,
                             boolean recordTraffic, TrafficPlanManager manager) {

        this.sshHost = sshHost;
        this.sshPort = sshPort;
        this.username = username;
        this.recordTraffic = recordTraffic;
        mManager = manager;

        mBootstrap = new Bootstrap();

    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        // One read is requested to start pulling client data.
        ctx.read();

    }

    /**
     * The first buffer is copied and released; the copy is sent once the
     * outbound connection is established.
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {

        if (outboundChannel == null) {

            // The first message is assumed to be a ByteBuf; any other type fails this cast.
            ByteBuf msgBuf = (ByteBuf) msg;

            // The connect is asynchronous and the original is released at once, so its readable
            // bytes are copied into a heap buffer of the same capacity for later sending.
            final UnpooledHeapByteBuf msgCopy = new UnpooledHeapByteBuf(new
                    PooledByteBufAllocator(false),
                    msgBuf.capacity(), msgBuf.maxCapacity());

            msgCopy.writeBytes(msgBuf);

            ReferenceCountUtil.safeRelease(msgBuf);

            // The destination channel shares the client's event loop and channel class, so both
            // sides' callbacks run on one thread.
            mBootstrap.group(ctx.channel().eventLoop())
                    .channel(ctx.channel().getClass())
                    .handler(new ChannelInitializer<Channel>() {
                        protected void initChannel(Channel channel) throws Exception {

                            // Added with ctx.executor(), so the metering runs on the client
                            // context's executor.
                            if (recordTraffic) {

                                // record ingress traffic changes
                                channel.pipeline().addLast(ctx.executor(), "traffic_handler",
                                        new InboundTrafficPlanHandler(username, mManager));
                            }

                            channel.pipeline().addLast(new SshTargetHandler(ctx.channel(), username, recordTraffic));

                        }
                    })
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true)
                    .option(ChannelOption.AUTO_READ, false);


            // Connects to the target chosen by ProtocolHandler; with AUTO_READ off, the
            // destination is read only when its handlers request it.
            ChannelFuture f = mBootstrap.connect(sshHost, sshPort);


            // Set before the connect completes, so any read that arrives meanwhile goes to
            // sendToOutbound.
            outboundChannel = f.channel();

            f.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    if (channelFuture.isSuccess()) {


                        // sendToOutbound only writes, so the held first message is flushed here.
                        sendToOutbound(ctx, msgCopy);

                        if (outboundChannel.isActive()) {

                            outboundChannel.flush();

                        }

                    } else {

                        // On a failed connect the copy is released, since nothing else owns it,
                        // and the client channel is closed without logging.
                        ReferenceCountUtil.safeRelease(msgCopy);
                        ctx.close();
                    }

                }
            });


        } else {

            sendToOutbound(ctx, msg);
        }
    }

    /**
     * Writes without flushing; a failed write logs and closes the client side, and a successful
     * one requests the next client read. If the destination is inactive, closeConnection releases
     * the message and closes the client.
     */
    private void sendToOutbound(ChannelHandlerContext inContext, Object msg) {

        if (outboundChannel.isActive()) {
            outboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    if (!channelFuture.isSuccess()) {

                        logger.getLogger().warn("Error when sending ssh packet to ssh server. {}",
                                channelFuture.cause().getMessage());

                        inContext.close();

                    } else {
                        // past things are ok, read more
                        inContext.read();

                    }
                }
            });
        } else {

            // close connection
            closeConnection(inContext, msg);
        }

    }


    /**
     * Releases a message that no write took over and closes the given context's channel.
     */
    private void closeConnection(ChannelHandlerContext context, Object msg) {

        ReferenceCountUtil.safeRelease(msg);

        context.close();
    }


    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

        // The null check covers a read-complete before the first read has set up the connection.
        if (outboundChannel != null && outboundChannel.isActive()) {

            outboundChannel.flush();
        }

    }

    /**
     * Close the channels on channel disconnection
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The event is passed on first, then the username is logged and the destination channel is
        // passed to Util.closeOnFlush.
        super.channelInactive(ctx);

        logger.getLogger().info("{} disconnected.", username);

        Util.closeOnFlush(outboundChannel);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws
            Exception {

        // IOExceptions log only their message at info, and others log at error with the stack
        // trace; in both cases the client channel is closed.
        if (cause instanceof IOException) {

            logger.getLogger().info(cause.getMessage());

        } else {

            logger.getLogger().error("Error in ssh inbound handler", cause);
        }

        /*
         * Close connection when an exception is raised.
         */

        ctx.close();
    }
}
