/*
 * Passes every inbound message unchanged to the next handler in the Netty pipeline through the
 * superclass.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;

public class TrafficInboundHandlerAdapter extends ChannelInboundHandlerAdapter {

    private String username;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        super.channelRead(ctx, msg);
    }
}
