package org.prineza.classes;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class SSLSocketCreator {

    /**
     * Layers TLS over the connected socket, host is used for SNI
     */
    public static Socket create(Socket socket, String host, int port) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return factory.createSocket(socket, host, port, true);
    }
}
