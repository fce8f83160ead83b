package org.prineza.websocketServer.configs;

import java.util.HashMap;
import java.util.Map;

public class WsTunnelConfig {
    public static final String TYPE_GRPC = "grpc";
    public static final String TYPE_DIRECT = "direct";
    /**
     * Static and mutable, so one map is shared process-wide; the class initializer seeds SSH
     * mapped to ssh.
     */
    public static Map<String, String> protocolNames = new HashMap<>();

    static {
        protocolNames.put("SSH", "ssh");
    }

    //Name of the protocol like ssh
    public String protocolName;
    //Domain or ip of the host
    public String host;
    //direct or grpc
    public String type;
    public String addressIp;
    //Port of the host
    public int port;
}
