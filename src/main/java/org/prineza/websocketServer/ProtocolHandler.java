/*
 * Chooses a tunnel target from the first message on a connection and then removes itself. The
 * first buffer is read as UTF-8 and matched by prefix against each WsTunnelConfig's protocol name
 * in list order, and no match logs and closes the channel. On a match it appends SshInboundHandler
 * for that config's address and port, passes the first buffer to it and removes the handler named
 * "protocol_handler". Messages read before that removal are passed on unchanged.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.buffer.ByteBuf;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.WsTunnelConfig;

@ChannelHandler.Sharable
public class ProtocolHandler extends ChannelInboundHandlerAdapter {

    private final static MyLog logger = new MyLog(ProtocolHandler.class);

    private final List<WsTunnelConfig> mWsTunnelConfigs;

    private final String username;

    /**
     * Set after the first match so that any later read skips detection.
     */
    private boolean protocolDetected = false;

    private final boolean recordTraffic;

    private final TrafficPlanManager mManager;


    public ProtocolHandler(List<WsTunnelConfig> config, String username,
                           boolean recordTraffic, TrafficPlanManager manager) {

        mWsTunnelConfigs = config;
        this.username = username;
        this.recordTraffic = recordTraffic;
        mManager = manager;
    }



    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (!protocolDetected) {


            ByteBuf byteBuf = (ByteBuf) msg;

            // toString does not move the reader index, so the same bytes still go to the next
            // handler.
            String msgString = byteBuf.toString(StandardCharsets.UTF_8);


            WsTunnelConfig wsTunnelConfig = detectProtocol(msgString);

            if (wsTunnelConfig == null) {

                logger.getLogger().error("Can not find wstunnelConfig for incoming data {}",
                        msgString);

                ReferenceCountUtil.safeRelease(byteBuf);

                ctx.close();

                return;
            }


            protocolDetected = true;




            // currently we directly forward any protocol to ssh inbound
            ChannelPipeline pipeline = ctx.pipeline();



            // addLast puts the new handler after this one, so the fireChannelRead below reaches
            // it.
            pipeline.addLast("ssh_inbound_handler", new SshInboundHandler(wsTunnelConfig.addressIp,
                    wsTunnelConfig.port,
                    username,
                            recordTraffic,
                            mManager
                    ));


            // Forwarded before removal; the removal assumes this handler was added under the name
            // "protocol_handler".
            ctx.fireChannelRead(byteBuf);

            pipeline.remove("protocol_handler");

        } else {

            ctx.fireChannelRead(msg);
        }

    }


    private WsTunnelConfig detectProtocol(String msg) {

        if (Util.isEmpty(msg)) {

            return null;
        }

        for(WsTunnelConfig c : mWsTunnelConfigs) {

            // The first prefix match wins: with configs named "SSH" and then "SSH-2", a message
            // starting "SSH-2.0" matches "SSH".
            if(msg.startsWith(c.protocolName)) return c;
        }


        return null;
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        if (!(cause instanceof IOException)) {

            logger.getLogger().error("Error in protocol handler", cause);

        } else {

            logger.getLogger().debug(cause.getMessage());

        }

        // The cause is passed further down the pipeline before this channel is closed.
        ctx.fireExceptionCaught(cause);

        ctx.close();

    }

}
