/*
 * Carries bytes read from the destination connection back to the WebSocket client, wrapping each
 * buffer in a binary frame. The destination channel does not auto-read, so reads are requested
 * when it becomes active, when a TLS handshake completes, and after each frame is written to the
 * client. This paces the destination to the client's speed. When the destination goes inactive the
 * client channel is closed as well.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.Channel;
import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;

import org.prineza.classes.MyLog;
import org.prineza.classes.Util;

@ChannelHandler.Sharable
public class WebsocketOutboundHandler extends ChannelInboundHandlerAdapter {
    private static final MyLog logger = new MyLog(WebsocketOutboundHandler.class);
    /**
     * The client's WebSocket channel; frames are written to it and flushed at the end of each read
     * cycle.
     */
    private final Channel inboundChannel;

    public WebsocketOutboundHandler(Channel sourceChannel) {
        inboundChannel = sourceChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // Starts reading from the destination; later reads follow successful writes to the client.
        ctx.read();
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) throws Exception {
        // The frame takes over the buffer's reference, so writing or releasing the frame also
        // releases the bytes; the cast expects the pipeline before this handler to deliver
        // ByteBufs.
        BinaryWebSocketFrame frame = new BinaryWebSocketFrame((ByteBuf) msg);
        if (inboundChannel.isActive()) {
            inboundChannel.write(frame).addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    if (!channelFuture.isSuccess()) {
                        logger.getLogger().warn("Error when sending packet to websocket dest. {}", channelFuture.cause().getMessage());
                        ctx.close();
                    } else {
                        // The next destination read is requested only after the client accepted
                        // this frame, keeping one frame in flight.
                        ctx.read();
                    }
                }
            });
        } else {
            // With the client gone the frame, and with it the buffer, is released and the
            // destination channel closed.
            ReferenceCountUtil.safeRelease(frame);
            Util.closeOnFlush(ctx.channel());
        }
    }

    private void closeConnection(ChannelHandlerContext context, Object msg) {
        ReferenceCountUtil.safeRelease(msg);
        context.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        if (inboundChannel != null && inboundChannel.isActive()) {
            inboundChannel.flush();
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent) {
            // The completion event fires for both a successful and a failed handshake and triggers
            // another read.
            ctx.read();
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Destination closed: the client channel is closed too.
        Util.closeOnFlush(inboundChannel);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // I/O errors are logged by message only and others with their stack trace; the channel is
        // closed either way.
        if(cause instanceof IOException){
            logger.getLogger().info(cause.getLocalizedMessage());
        }else {
            logger.getLogger().error("Error in websocket target handler", cause);
        }
        ctx.close();
    }
}
