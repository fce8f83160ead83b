/*
 * Bridges each websocket connection to a new TCP connection to a fixed destination, wrapped by
 * SSLSocketCreator. onOpen connects, gives the websocket an attachment whose id keys the socket in
 * mSocketMap, and starts a WebsocketForwarder on a pool thread that copies socket data to the
 * websocket. Binary messages travel the other way through onMessage. onClose and close() remove
 * and close the sockets. Text messages and errors are ignored.
 */
package org.prineza.websocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.prineza.classes.SSLSocketCreator;
import org.prineza.classes.Util;
import org.prineza.classes.WebsocketAttachment;

public class TraditionalWebsocketServer extends WebSocketServer {

    private final ConcurrentHashMap<String, Socket> mSocketMap;
    private final int mDestPort;
    private final String mDestAddress;
    private final ExecutorService mExecutorService;

    public TraditionalWebsocketServer(InetSocketAddress address, String destAddress, int destPort){
        super(address);
        mDestPort = destPort;
        mDestAddress = destAddress;
        mSocketMap = new ConcurrentHashMap<>();
        mExecutorService = Executors.newCachedThreadPool();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The client's Host header is passed to SSLSocketCreator together with the destination
        // port.
        String host = handshake.getFieldValue("Host");
        Socket socket = null;
        // A failed connect or wrap closes whatever socket exists and ends the websocket with
        // BAD_GATEWAY, so no attachment or map entry is left.
        try {
            socket = new Socket(mDestAddress, mDestPort);
            socket = SSLSocketCreator.create(socket, host, mDestPort);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            WebsocketAttachment attachment = new WebsocketAttachment();
            conn.setAttachment(attachment);
            mExecutorService.execute(new WebsocketForwarder(conn, socket));
            mSocketMap.put(attachment.id, socket);
        } catch (Exception e) {
            Util.closeClosable(socket);
            conn.closeConnection(CloseFrame.BAD_GATEWAY, "Bad Getway");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {

    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        WebsocketAttachment attachment = conn.getAttachment();
        // A missing attachment means onOpen did not finish, so the message is dropped.
        if (attachment == null)
            return;
        Socket socket = mSocketMap.get(attachment.id);
        if (socket != null) {
            if (socket.isClosed()){
                conn.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Connection closed");
                return;
            }
            try {
                socket.getOutputStream().write(message.array());
                socket.getOutputStream().flush();
                // The send time is updated only after a successful write; the forwarder measures
                // its idle timeout from this value.
                attachment.updateSendDate();
            } catch (Exception e) {
                conn.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Connection closed");
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {

    }

    @Override
    public void stop() throws InterruptedException {
        super.stop();
    }

    public void close() {
        for (String key : mSocketMap.keySet()){
            // remove returns null when onClose has already taken the entry, so no socket is closed
            // twice here.
            Socket socket = mSocketMap.remove(key);
            if (socket != null)
                Util.closeClosable(socket);
        }
        // The connections are copied first because closing them can change the server's live
        // collection.
        ArrayList<WebSocket> allWebsockets = new ArrayList<>(getConnections());
        for (WebSocket ws : allWebsockets){
            ws.closeConnection(CloseFrame.GOING_AWAY, "terminated");
        }
        mExecutorService.shutdown();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        WebsocketAttachment attachment = conn.getAttachment();
        if (attachment == null) return;
        // Removing the entry here keeps close() from handling this socket again.
        Socket s = mSocketMap.remove(attachment.id);
        if (s != null && !s.isClosed())
            Util.closeClosable(s);
    }

    private static class WebsocketForwarder implements Runnable {
        private final WebSocket mWebSocket;
        private final Socket mSocket;

        public WebsocketForwarder(WebSocket webSocket, Socket socket){
            this.mWebSocket = webSocket;
            this.mSocket = socket;
        }

        @Override
        public void run() {
            // Closing a socket's input stream closes the socket, so leaving this block always
            // releases the connection.
            try (InputStream in = mSocket.getInputStream()) {
                byte[] buff = new byte[4096];
                int len = 0;
                Thread currentThread = Thread.currentThread();
                while (!currentThread.isInterrupted() && !mSocket.isClosed() && !mWebSocket.isClosed()){
                    // a failed read must not resend the previous chunk
                    len = 0;
                    try {
                        len = in.read(buff);
                    } catch (IOException e){
                        // A read timeout is not fatal: the loop ends only when more than 150000 ms
                        // have passed since the last client message. For example, sendDate 10000
                        // and now 170001 give 160001, which ends it; a sendDate still at 0 ends it
                        // on the first timeout.
                        if (e instanceof SocketTimeoutException){
                            WebsocketAttachment attachment = mWebSocket.getAttachment();
                            if (attachment != null) {
                                long lastDataSendTime = attachment.sendDate;
                                long currenTime = Calendar.getInstance().getTimeInMillis();
                                long diff = currenTime - lastDataSendTime;
                                if (diff > TimeUnit.SECONDS.toMillis(150))
                                    break;
                            }
                        } else
                            break;
                    }
                    // -1 means the destination closed its side.
                    if (len == -1)
                        break;
                    if (len > 0){
                        if (mWebSocket.isOpen()) {
                            // buff is reused on the next read, so only a copy of the len bytes
                            // read is sent.
                            mWebSocket.send(Arrays.copyOfRange(buff, 0, len));
                        }
                        else
                            break;
                    }
                }
            } catch (Exception ignored) {
            }
            // Whichever side ended the loop, both sides are closed so the other side does not stay
            // open.
            if (!mSocket.isClosed())
                Util.closeClosable(mSocket);
            if (mWebSocket.isOpen())
                mWebSocket.closeConnection(CloseFrame.UNEXPECTED_CONDITION, "Socket closed");
        }
    }
}
