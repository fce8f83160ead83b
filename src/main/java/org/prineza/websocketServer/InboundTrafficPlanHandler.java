/*
 * Meters bytes arriving on a channel against a user's active plan before passing them on. For each
 * read it looks up the plan synchronously; if none is active it releases the buffer and closes the
 * channel, and otherwise it adds the buffer's readable byte count to the user's traffic. Both
 * forwarding handlers add it to the destination-side pipeline, so it counts data coming back from
 * the destination.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.UserTrafficPlan;

@ChannelHandler.Sharable
public class InboundTrafficPlanHandler extends ChannelInboundHandlerAdapter {

    private final String username;

    private final TrafficPlanManager mManager;

    private final static MyLog logger = new MyLog(InboundTrafficPlanHandler.class);

    public InboundTrafficPlanHandler(String username, TrafficPlanManager manager) {

        this.username = username;
        mManager = manager;
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        ByteBuf buf = (ByteBuf) msg;

        // A blocking lookup on every read, run on the executor that was given when this handler
        // was added.
        UserTrafficPlan plan = mManager.getActiveUserPlanSync(username);

        if (plan == null) {

            // close if there is no active plan
            ReferenceCountUtil.release(msg);
            ctx.close();
            return;
        }

        // Counted before forwarding and without moving the reader index, so a 1500-byte read adds
        // 1500 and the next handler still sees all 1500 bytes.
        long bytesRead = buf.readableBytes();

        mManager.addTraffic(username, bytesRead);

        ctx.fireChannelRead(msg);

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // Closes the channel first and then logs the cause, IOExceptions at info and others at
        // error.
        ctx.close();

        if (cause instanceof IOException) {

            logger.getLogger().info(cause.getMessage());

        } else {

            logger.getLogger().error("Exception in InboundTrafficHandler", cause);
        }
    }
}
