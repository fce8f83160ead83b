/*
 * Plain holder for one websocket route: tag, path, destination address and port, SSL flag and
 * destination protocol.
 */
package org.prineza.websocketServer.configs;

public class WebsocketConfig {
    public static final String DEST_PROTOCOL_TCP = "TCP";
    public static final String DEST_PROTOCOL_WS = "WS";
    public String tag;
    public String path;
    public String destAddress;
    public int destPort;
    public boolean useSSL;
    public String destProtocol;
}
