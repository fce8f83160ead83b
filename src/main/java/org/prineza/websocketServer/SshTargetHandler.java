/*
 * Relays data read from the connection toward the SSH server back onto the inbound client channel,
 * one message at a time. Reads on this side are requested explicitly: once when the channel
 * becomes active, then again after each write to the inbound channel succeeds. The server side is
 * therefore read only as fast as the client accepts data. Writes are flushed once per read cycle,
 * and when this channel goes inactive the inbound channel is closed as well.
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

@ChannelHandler.Sharable
public class SshTargetHandler extends ChannelInboundHandlerAdapter {

    private static final MyLog logger = new MyLog(SshTargetHandler.class);
    private final Channel inboundChannel;
    private String username;
    private boolean recordTraffic;

    public SshTargetHandler(Channel inboundChannel, String username, boolean recordTraffic) {
        this.inboundChannel = inboundChannel;
        this.username = username;
        this.recordTraffic = recordTraffic;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Requests the first read; every later read is requested from the write listener in
        // channelRead.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        if (inboundChannel.isActive()) {
            // The message is passed to the write without being released here, so the inbound
            // pipeline takes over its reference; the write is only flushed in channelReadComplete.
            inboundChannel.write(msg).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending ssh paket from ssh server to ssh client. {}", channelFuture.cause().getMessage());
                        // A failed write closes this server-side channel, and channelInactive then
                        // closes the inbound channel too.
                        ctx.close();
                    } else {
                        // Asks for the next message only after this one was written, which keeps
                        // at most one message in flight.
                        ctx.read();
                    }
                }
            });
        } else {
            // With the client gone the message can no longer be handed on, so its reference is
            // released here before this channel is closed.
            closeConnection(ctx, msg);
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        Util.closeOnFlush(context.channel());
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (inboundChannel != null && inboundChannel.isActive()) {
            inboundChannel.flush();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Util.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // IOExceptions such as a reset peer are logged only at debug level without a stack trace,
        // while other errors keep theirs; both close the channel.
        if (!(cause instanceof IOException)) {
            logger.getLogger().info("Error in ssh target handler", cause);
        }else {
            logger.getLogger().debug(cause.getMessage());
        }
        ctx.close();
    }
}
