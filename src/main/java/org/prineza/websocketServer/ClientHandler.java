/*
 * Netty handler that reports a user's connection lifetime to TrafficPlanManager: activation when
 * the handler is added to a pipeline, and inactivation when the channel closes.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelInboundHandlerAdapter;

import org.prineza.classes.TrafficPlanManager;

@ChannelHandler.Sharable
public class ClientHandler extends ChannelInboundHandlerAdapter {
  private final String username;
  private final TrafficPlanManager mManager;

  public ClientHandler(String username, String ip, TrafficPlanManager manager) {
    this.username = username;
    this.mManager = manager;
  }

  @Override
  public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
    super.handlerAdded(ctx);
    mManager.clientActivated(this.username);
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    super.channelInactive(ctx);
    mManager.clientInactivated(this.username);
  }
}
