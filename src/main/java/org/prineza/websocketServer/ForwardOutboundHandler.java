/*
 * Relays bytes from the destination channel back to the client channel, pulling one read at a
 * time. It reads once at channelActive and again after each write to the client succeeds, and it
 * flushes the client at read-complete. If the client is no longer active, the data is released and
 * this side closed; when this side goes inactive, the client channel is passed to
 * Util.closeOnFlush.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;

/**
 * This handler is used together with ForwardInboundHandler
 */
@ChannelHandler.Sharable
public class ForwardOutboundHandler extends ChannelInboundHandlerAdapter {


    private final static MyLog logger = new MyLog(ForwardOutboundHandler.class);

    /**
     * The client-side channel; every message read here is written to it.
     */
    private final Channel inboundChannel;

    private final String username;

    private final boolean recordTraffic;


    public ForwardOutboundHandler(Channel sourceChannel, String username, boolean recordTraffic) {

        inboundChannel = sourceChannel;
        this.username = username;
        this.recordTraffic = recordTraffic;
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        // The bootstrap that creates this channel turns AUTO_READ off, so without this first read
        // no destination data would arrive.
        ctx.read();

    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {

        if (inboundChannel.isActive()) {

            // Written without flushing; a failed write closes this destination side, and a
            // successful one requests the next destination read.
            inboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {

                    if (!channelFuture.isSuccess()) {

                        logger.getLogger().warn("Error when sending packet to TCP dest. {}",
                                channelFuture.cause().getMessage());

                        ctx.close();

                    } else {

                        ctx.read();
                    }
                }
            });
        } else {

            // The message is neither written nor passed on, so it is released here.
            ReferenceCountUtil.safeRelease(msg);

            Util.closeOnFlush(ctx.channel());

        }

    }


    private void closeConnection(ChannelHandlerContext context, Object msg) {

        ReferenceCountUtil.safeRelease(msg);

        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

        // Flushes all writes queued to the client during this read burst at once.
        if (inboundChannel != null && inboundChannel.isActive()) {

            inboundChannel.flush();
        }

    }

    /**
     * Close the channels on channel disconnection
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {

        Util.closeOnFlush(inboundChannel);
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws
            Exception {

        // IOExceptions log only their localized message at info, and others log at error with the
        // stack trace; in both cases this destination channel is closed.
        if (cause instanceof IOException) {

            logger.getLogger().info(cause.getLocalizedMessage());

        } else {

            logger.getLogger().error("Error in TCP Outbound handler", cause);

        }

        ctx.close();
    }
}
