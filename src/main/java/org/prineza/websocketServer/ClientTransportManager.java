/*
 * First handler for an incoming HTTP upgrade request: it validates the request, resolves the
 * username and client IP, optionally requires an active traffic plan, then rewires the pipeline
 * into a forwarding mode. Requests carrying both Sec-WebSocket-Key and Sec-WebSocket-Version take
 * the username from the URI and are matched to a websocketConfig by path, then served either as
 * WebSocket frames or as raw bytes with the HTTP handlers removed. Other requests get a hand-built
 * 101 response, and once it is flushed the HTTP handlers are dropped and ProtocolHandler takes
 * over. The pipeline must hold handlers named http_codec, http_agg, compression_handler and
 * transport_manager, because removing a missing name throws.
 */
package org.prineza.websocketServer;

import io.grpc.netty.shaded.io.netty.channel.ChannelFuture;
import io.grpc.netty.shaded.io.netty.channel.ChannelFutureListener;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandler;
import io.grpc.netty.shaded.io.netty.channel.ChannelHandlerContext;
import io.grpc.netty.shaded.io.netty.channel.ChannelPipeline;
import io.grpc.netty.shaded.io.netty.channel.SimpleChannelInboundHandler;
import io.grpc.netty.shaded.io.netty.handler.codec.http.DefaultHttpResponse;
import io.grpc.netty.shaded.io.netty.handler.codec.http.FullHttpRequest;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaderNames;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaderValues;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpHeaders;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpResponseStatus;
import io.grpc.netty.shaded.io.netty.handler.codec.http.HttpVersion;
import io.grpc.netty.shaded.io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.grpc.netty.shaded.io.netty.util.ReferenceCountUtil;
import io.grpc.netty.shaded.io.netty.util.concurrent.Future;
import io.grpc.netty.shaded.io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.prineza.classes.MyLog;
import org.prineza.classes.TrafficPlanManager;
import org.prineza.classes.User;
import org.prineza.classes.UserTrafficPlan;
import org.prineza.classes.Util;
import org.prineza.websocketServer.configs.PrinezaConfig;
import org.prineza.websocketServer.configs.WebsocketConfig;

@ChannelHandler.Sharable
public class ClientTransportManager extends SimpleChannelInboundHandler<FullHttpRequest> {
  private final static MyLog logger = new MyLog(ClientTransportManager.class);
  private final User[] mUsers;
  private final PrinezaConfig mConfig;
  private TrafficPlanManager mManager;

  public ClientTransportManager(User[] users, PrinezaConfig config, TrafficPlanManager manager) {
    this.mUsers = users;
    this.mConfig = config;
    this.mManager = manager;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) throws Exception {
    super.channelActive(ctx);
    // Explicitly requests the first inbound read, matching the later channel().read() issued after
    // the pipeline switch.
    ctx.read();
  }

  @Override
  protected void channelRead0(final ChannelHandlerContext ctx, final FullHttpRequest request)
          throws Exception {
    if (!request.decoderResult().isSuccess()) {
      logger.getLogger().info("Bad request {}", request.uri());
      badRequest(ctx);
      return;
    }

    HttpHeaders headers = request.headers();

    // The Upgrade header must be websocket, compared case-insensitively; anything else gets 406.
    if (!headers.contains(HttpHeaderNames.UPGRADE, "websocket", true)) {
      logger.getLogger().info("Not websocket request received closing connection");
      notAcceptable(ctx);
      return;
    }

    String host = headers.get(HttpHeaderNames.HOST);
    String uname = headers.get("username");
    String ipFromHeader = headers.get("X-Forwarded-For");
    String ip ;
    if (!Util.isEmpty(ipFromHeader)) {
      String[] ipSplit = ipFromHeader.split(",");
      if (ipSplit.length != 0) ip= ipSplit[0];
      else ip = null;
    }else {
      // Only without a forwarding header does the IP come from the socket itself.
      ip = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
    }
    final String uri = request.uri();

    // A handshake with both standard headers counts as traditional: the username header is then
    // ignored, and the name comes from the URI instead.
    final boolean traditionalWebsocketReq = headers.contains("Sec-WebSocket-Key") && headers.contains("Sec-WebSocket-Version");
    //Extract username for traditional websocket forwarding
    if (traditionalWebsocketReq)
      uname = Util.extractUsername(uri);

    final String username = uname;
    logger.getLogger().info("Websocket request received username :" + username);

    if (Util.isEmpty(username)) {
      logger.getLogger().info("Username is empty closing connection");
      notAuthorized(ctx);
      return;
    }

    // Username is checked before host, so a request missing both gets 401 rather than 404.
    if (Util.isEmpty(host)) {
      logger.getLogger().info("Host is empty closing connection");
      notFound(ctx);
      return;
    }

    if (mConfig.limitTraffic) {
      // SimpleChannelInboundHandler releases the request when channelRead0 returns, but the
      // listener may run later. The extra reference keeps the request alive, and each branch below
      // releases it exactly once.
      final FullHttpRequest reqCopy = request.retain();

      mManager.getActiveUserPlan(username, ctx.executor()).addListener(new GenericFutureListener<Future<? super UserTrafficPlan>>() {
        @Override
        public void operationComplete(Future<? super UserTrafficPlan> future) throws Exception {
          if (future.isSuccess()) {
            UserTrafficPlan plan = (UserTrafficPlan) future.getNow();
            if (plan != null) {
              // Placed first in the pipeline so the traffic handler sees every inbound byte,
              // including after the later handler swaps.
              ctx.pipeline().addFirst(ctx.executor(), "traffic_handler", new InboundTrafficPlanHandler(username, mManager));
              try {
                // handleRequest takes its own reference when it forwards the request, so the
                // finally only drops the one taken for the listener.
                handleRequest(ctx, reqCopy, username, traditionalWebsocketReq, headers, host, uri, mManager,ip);
              }finally {
                ReferenceCountUtil.safeRelease(reqCopy);
              }
            } else {
              logger.getLogger().info("There is no TrafficPlan fo user {}", username);
              notAcceptable(ctx);
              ReferenceCountUtil.safeRelease(reqCopy);
            }

          } else {
            logger.getLogger().info("Can not get traffic plan for user {}", username);
            notAcceptable(ctx);
            ReferenceCountUtil.safeRelease(reqCopy);

          }
        }
      });
    } else handleRequest(ctx, request, username, traditionalWebsocketReq, headers, host, uri, null,ip);
  }

  /**
   * manager is null when traffic limiting is off; that null is what decides whether ClientHandler
   * is installed.
   */
  private void handleRequest(final ChannelHandlerContext ctx, FullHttpRequest request, final String username, boolean traditionalWebsocketReq, HttpHeaders headers, String host, String uri, TrafficPlanManager manager,String ip) {
    if (traditionalWebsocketReq) {
      // Only this branch checks expiry, and a username not found in mUsers counts as expired and
      // gets 401.
      if (isExpired(username)) {
        notAuthorized(ctx);
        return;
      }
      if (mConfig.websocketConfig == null) {
        logger.getLogger().error("You must setting 'websocketConfig' in config file");
        closeClient(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        return;
      }

      // Only the path part of the URI is compared. For example, "/chat?x=1" matches a config whose
      // path is "/chat".
      final WebsocketConfig websocketConfig = findConfig(uri);

      if (websocketConfig == null) {
        logger.getLogger().warn("Can not find config for websocket path {}", uri);
        notAcceptable(ctx);
        return;
      }

      logger.getLogger().info("Forwarding request to traditional Websocket on {}:{}", websocketConfig.destAddress, websocketConfig.destPort);

      ChannelPipeline pipeline = ctx.pipeline();

      if (manager != null && mConfig.limitTraffic)
        pipeline.addLast(new ClientHandler(username,ip,manager));

      if (WebsocketConfig.DEST_PROTOCOL_TCP.equalsIgnoreCase(websocketConfig.destProtocol)) {
        // The URI is rewritten to the exact configured path so the handshake handler, which
        // matches on websocketPath, accepts requests that carried a query.
        request.setUri(websocketConfig.path);

        pipeline.addLast("websocket_handler", new WebSocketServerProtocolHandler(websocketConfig.path,
                null, true));
        pipeline.addLast("websocket_message_receiver", new WebsocketInboundHandler(websocketConfig, host, username, mConfig.limitTraffic, mManager));

      } else {
        // Removing the HTTP handlers lets the following bytes reach the forwarder undecoded.
        pipeline.remove("compression_handler");
        pipeline.remove("http_codec");
        pipeline.remove("http_agg");
        pipeline.addLast("forward_inbound_handler", new ForwardInboundHandler(websocketConfig, host, username,mConfig.limitTraffic,mManager));
      }
      // This handler removes itself last. The retain offsets the automatic release after
      // channelRead0 (refCnt 1→2→1), handing one live reference to the next handler.
      pipeline.remove("transport_manager");

      ctx.fireChannelRead(request.retain());
    } else {

      if (mConfig.wstunnelConfigs == null) {
        logger.getLogger().error("You must setting 'wstunnelConfigs' in config file");
        closeClient(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        return;
      }
      logger.getLogger().info("Forwarding request to wstunnelManager");
      // Reaching this branch means the two handshake headers were not both present, so Key alone
      // selects the byte-shifting handlers.
      final boolean obfuscate = headers.contains("Sec-WebSocket-Key");

      // The 101 response is written while the HTTP encoder is still present, so the codec handlers
      // are removed only after the flush completes.
      sendWebsocketTunnelResponseOk(ctx).addListener(new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture channelFuture) throws Exception {
          if (channelFuture.isSuccess()) {
            ChannelPipeline pipeline = channelFuture.channel().pipeline();
            pipeline.remove("http_codec");
            pipeline.remove("http_agg");
            pipeline.remove("compression_handler");
            pipeline.remove("transport_manager");

            if (manager != null && mConfig.limitTraffic)
              pipeline.addLast("client_handler",new ClientHandler(username,ip,manager));

            if (obfuscate) {
              pipeline.addLast("obfuscate", new ObfuscateHandler());
              pipeline.addLast("de-obfuscate", new DeObfuscateHandler());
            }
            pipeline.addLast("protocol_handler", new ProtocolHandler(mConfig.wstunnelConfigs, username, mConfig.limitTraffic, mManager));

            // Resumes reading now that the new handlers are in place.
            channelFuture.channel().read();
          } else {
            logger.getLogger().warn("Error in sending websocket response to client. {}", channelFuture.cause().getMessage());
            Util.closeOnFlush(channelFuture.channel());
          }

        }
      });
    }
  }

  private ChannelFuture sendWebsocketTunnelResponseOk(ChannelHandlerContext ctx) {
    DefaultHttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
            HttpResponseStatus.SWITCHING_PROTOCOLS);
    httpResponse.headers().add(HttpHeaderNames.UPGRADE, HttpHeaderValues.WEBSOCKET);
    httpResponse.headers().add(HttpHeaderNames.CONNECTION, HttpHeaderValues.UPGRADE);
    return ctx.writeAndFlush(httpResponse);
  }


  private void badRequest(final ChannelHandlerContext ctx) {
    closeClient(ctx, HttpResponseStatus.BAD_REQUEST);
  }

  private void notFound(final ChannelHandlerContext ctx) {
    closeClient(ctx, HttpResponseStatus.NOT_FOUND);
  }

  private void notAcceptable(final ChannelHandlerContext ctx) {
    closeClient(ctx, HttpResponseStatus.NOT_ACCEPTABLE);
  }

  private void notAuthorized(final ChannelHandlerContext ctx) {
    closeClient(ctx, HttpResponseStatus.UNAUTHORIZED);
  }

  private void closeClient(final ChannelHandlerContext ctx, HttpResponseStatus status) {
    // The channel is closed whether or not the error response was written.
    ctx.writeAndFlush(new DefaultHttpResponse(HttpVersion.HTTP_1_1, status)).addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(@NotNull ChannelFuture future) throws Exception {
        if (!future.isSuccess()) {
          logger.getLogger().warn("Error sending http response error to client. {}", future.cause().getMessage());
        }
        future.channel().close();
      }
    });
  }

  private boolean isExpired(String username) {
    for (User user : mUsers) {
      if (Objects.equals(user.username, username))
        return user.isExpired();
    }
    return true;
  }

  private User findUser(String username) {
    for (User user : mUsers) {
      if (Objects.equals(user.username, username))
        return user;
    }
    return null;
  }

  private WebsocketConfig findConfig(String path) {
    // URI.create throws on a malformed URI, which propagates out of handleRequest.
    URI uri = URI.create(path);
    final String websocketPath = uri.getPath();

    for (WebsocketConfig c : mConfig.websocketConfig) {
      if (Objects.equals(c.path, websocketPath))
        return c;
    }

    return null;
  }

  @Override
  public void channelInactive(ChannelHandlerContext ctx) throws Exception {
    super.channelInactive(ctx);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // Any exception in this handler's pipeline position is logged and the connection dropped.
    logger.getLogger().error("Error in TransportManager. Thread count : {} ", Thread.activeCount(), cause);
    ctx.close();
  }


}
