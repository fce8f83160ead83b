/*
 * Plain mutable data holder for the server's top-level settings, covering listen ports, buffer
 * sizes, traffic files, thread count, nested log settings and lists of tunnel and websocket route
 * entries.
 */
package org.prineza.websocketServer.configs;

import java.util.List;

public class PrinezaConfig {
    public int listenPort;
    public String listenAddress;
    public int apiListenPort;
    public int maxBuffer;
    public int initialBuffer;
    public String allocator;
    public String userTrafficDir;
    public String userTrafficPlansDir;
    public String usersFilePath;
    public boolean limitTraffic;
    public int threadCount;
    public LogConfig log;
    public List<WsTunnelConfig> wstunnelConfigs;
    public List<WebsocketConfig> websocketConfig;

}
