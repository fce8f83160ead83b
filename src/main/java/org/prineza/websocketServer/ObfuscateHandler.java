/*
 * Encodes outgoing buffers by subtracting one fixed byte value from every byte and emitting the
 * result as a new wrapped heap buffer. The value defaults to the UTC day of the month at
 * construction, so 1 to 31, and stays fixed for the handler's life; the second constructor sets it
 * directly. Adding the same value back modulo 256 restores the input.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.buffer.ByteBufUtil;
import io.grpc.netty.shaded.io.netty.buffer.Unpooled;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.handler.codec.MessageToMessageEncoder;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ObfuscateHandler extends MessageToMessageEncoder<ByteBuf> {

    private byte day;

    public ObfuscateHandler() {

        day = (byte)Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
    }

    public ObfuscateHandler (byte day) {

        this.day  = day;
    }

    @Override
    protected void encode(ChannelHandlerContext channelHandlerContext, ByteBuf byteBuf, List<Object> list) throws Exception {

        byte[] array = ByteBufUtil.getBytes(byteBuf);

        // shift every byte down by the day value
        for (int i = 0; i < array.length; i++) {

            // Byte arithmetic wraps, so with day 10 a byte 0x05 becomes 0xFB and 0x20 becomes
            // 0x16.
            array[i] -= day;
        }

        list.add(Unpooled.wrappedBuffer(array));

    }
}
