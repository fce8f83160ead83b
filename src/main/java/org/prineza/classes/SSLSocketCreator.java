package org.prineza.classes;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLSocketCreator {

    /**
     * Layers TLS over the connected socket, host is used for SNI and the certificate must be issued for it
     */
    public static Socket create(Socket socket, String host, int port) throws IOException {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // autoClose is true, so closing the TLS socket also closes the wrapped socket.
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, true);
        SSLParameters parameters = sslSocket.getSSLParameters();
        // With HTTPS identification the handshake fails unless the server certificate matches
        // host, not just any trusted certificate.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(parameters);
        return sslSocket;
    }
}
