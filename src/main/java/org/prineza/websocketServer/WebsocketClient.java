/*
 * Handles one accepted connection: it reads the HTTP request head line by line, takes a username
 * from a line starting with "username" or from a Base64 '/ws?u=' query, and then routes the socket
 * one of two ways. Requests with both Sec-WebSocket-Key and Sec-WebSocket-Version lines are
 * checked against the shared user list for expiry and, if allowed, handed with a local destination
 * socket to a Forwarder task. Other upgrade requests get a 101 reply and are piped to the protocol
 * manager after a username line and a host line. WebsocketServer creates the client, registers it
 * and calls start; close runs once and unregisters it from the server.
 */
package org.prineza.websocketServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.prineza.classes.Forwarder;
import org.prineza.classes.MyLog;
import org.prineza.classes.Piper;
import org.prineza.classes.PiperThread;
import org.prineza.classes.User;
import org.prineza.classes.Util;

/**
 * The constructor sets every final field; run fills mProtocolManagerSocket and mPiperThread, start
 * fills mainThread, and close reads all three.
 */
public class WebsocketClient extends Client implements Runnable{
    private final Socket mSocket ;
    private final int mProtocolManagerPort ;
    private final String mProtocolManagerAddress ;
    private final int mTraditionalWebsocketServerPort ;
    private final boolean mUseSSLForTraditionalWebsocketDest ;
    private final WebsocketServer mWebsocketServer ;
    private Socket mProtocolManagerSocket ;
    private PiperThread mPiperThread ;
    /**
     * Makes close run only once, and lets the header loop in run stop when close came from another
     * thread.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false) ;
    private Thread mainThread ;
    private WebsocketToSSHClient mWebsocketToSSHClient ;
    private final ExecutorService mForwarderExecutorService ;
    private final User[] mUsers ;
    private MyLog logger = new MyLog(WebsocketClient.class) ;

    public WebsocketClient(String id, Socket socket , int protocolManagerPort, String protocolManagerAddress ,
                           int traditionalWebsocketServerPort, boolean useSSLForTraditionalWebsocketDest ,
                           WebsocketServer websocketServer ,
                           ExecutorService forwarderExecutorService ,
                           User[] users
                           ) {
        super(id);
        mSocket = socket ;
        mProtocolManagerPort = protocolManagerPort ;
        mProtocolManagerAddress = protocolManagerAddress ;
        mWebsocketServer = websocketServer ;
        mTraditionalWebsocketServerPort = traditionalWebsocketServerPort ;
        mUseSSLForTraditionalWebsocketDest = useSSLForTraditionalWebsocketDest ;
        mForwarderExecutorService = forwarderExecutorService ;
        mUsers = users ;
    }

    /**
     * Runs the handshake on a new thread. A second call throws because mainThread is already set,
     * so each client serves its connection only once.
     */
    public void start(){
        if (mainThread != null){
            throw new IllegalStateException("Can not start started websocket client") ;
        }
        mainThread = new Thread(this , "WebsocketClient_Main_thread") ;
        mainThread.start();
    }


    @Override
    public void run() {
        try {
            mSocket.setKeepAlive(true);
            InputStream in = mSocket.getInputStream();
            OutputStream out = mSocket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = null ;
            ArrayList<String> lines = new ArrayList<>() ;
            // Reads until the blank line that ends the request head, end of stream (null) or
            // close. The terminating blank line or null is also stored as the last element of
            // lines.
            do{
                line = reader.readLine() ;
                lines.add(line) ;
            }while (!mClosed.get() && line != null && !line.isEmpty());
            if (mClosed.get()){
                return;
            }
            // A null line means the peer disconnected before the header block was complete.
            if (line == null) {
                // Connection closed
                close();
                return;
            }
            // The first line must be a request line such as 'GET /ws?u=... HTTP/1.1'; anything
            // else is closed without a reply.
            if (!lines.get(0).startsWith("GET") || !lines.get(0).endsWith("HTTP/1.1")){
                close();
                return;
            }
            boolean hasUpgradeHeader = false;
            String username = null ;
            String host = null ;
            int traditionalWebsocket = 0 ;
            // Captures the text between '/ws?u=' and ' HTTP/1.1', the once-encoded username that
            // createTrojanConfig in WebsocketServer puts in the share URL path.
            Pattern pattern = Pattern.compile("GET /ws\\?u=(.*?) HTTP/1.1");

            // Lines are scanned in order and the request line comes first, so a later username
            // header overrides the name taken from the query.
            for (String l : lines){
                if (l.equalsIgnoreCase("upgrade: websocket")){
                    hasUpgradeHeader = true ;
                }
                if (l.toLowerCase().startsWith("username")){
                    username = l.split(":")[1].trim() ;
                }
                // split(":")[1] keeps only the text between the first and second colon, e.g.
                // 'Host: a.example:8443' gives 'a.example'.
                if (l.toLowerCase().startsWith("host")){
                    host = l.split(":")[1].trim() ;
                }
                // Each of the two standard websocket headers adds one; a count of exactly 2 marks
                // a standard client handshake below.
                if (l.startsWith("Sec-WebSocket-Key:")){
                    traditionalWebsocket++ ;
                }
                if (l.startsWith("Sec-WebSocket-Version:")){
                    traditionalWebsocket++ ;
                }
                if (l.startsWith("GET")){
                    Matcher matcher = pattern.matcher(l);
                    if (matcher.find()) {
                        String encodedUsername =  matcher.group(1);
                        // The decoded bytes are turned into a String with the platform default
                        // charset.
                        username = new String(Base64.getDecoder().decode(encodedUsername)) ;
                    }
                }
            }
            logger.getLogger().info("websocket client connects username :" + username);
            if (username == null){
                // The reply is a bare 401 status line with no headers or body.
                out.write("HTTP/1.1 401 Unauthorized\r\n".getBytes());
                out.flush();
                logger.getLogger().warn("username is missing, closing connection");
                mSocket.close();
                return ;
            }

            username = username.trim() ;

            if (traditionalWebsocket == 2) {
                // A username missing from mUsers counts as expired because isExpired returns true,
                // so only listed, unexpired users reach the local server.
                if (isExpired(username)) {
                    out.write("HTTP/1.1 401 Unauthorized\r\n".getBytes());
                    out.flush();
                    logger.getLogger().warn("username " + username + " is expired. connection closed");
                    mSocket.close();
                    return;
                }

                Socket dest = new Socket("127.0.0.1" , mTraditionalWebsocketServerPort);
                StringBuilder builder = new StringBuilder() ;
                // Rebuilds the head with CRLF endings. Because lines ends with the empty
                // terminator, the result ends with a blank line, which gives the destination a
                // complete request head that the reader has already taken off the client socket.
                for (String s : lines){
                    builder.append(s).append("\r\n") ;
                }
                logger.getLogger().info("Forwarding user '" + username + "' to traditional websocket.");
                // Both sockets pass to the Forwarder task, and the method returns without calling
                // close.
                mForwarderExecutorService.execute(new Forwarder(mSocket, dest, builder.toString().getBytes()));
                return ;
            }

            // A host is required on this path because it is sent to the protocol manager.
            if (host == null){
                out.write("HTTP/1.1 404 Not Found\r\n".getBytes());
                out.flush();
                logger.getLogger().warn("Host header is missing. connection closed");
                mSocket.close();
                return ;
            }

            if (hasUpgradeHeader) {

                // The 101 reply carries only Connection and Upgrade lines and no
                // Sec-WebSocket-Accept. Standard handshakes that sent a key were already diverted
                // above.
                out.write("HTTP/1.1 101 Web Socket Protocol Handshake\r\n".getBytes());
                out.write("Connection: Upgrade\r\n".getBytes());
                out.write("Upgrade: websocket\r\n".getBytes());
                out.write("\r\n".getBytes());
                out.flush();


                // The protocol manager first receives two CRLF-terminated lines, the username and
                // then the host, before any piped data. TCP_NODELAY stops small writes from being
                // delayed.
                mProtocolManagerSocket = new Socket(mProtocolManagerAddress, mProtocolManagerPort);
                mProtocolManagerSocket.setTcpNoDelay(true);
                OutputStream protocolManagerOut = mProtocolManagerSocket.getOutputStream();
                protocolManagerOut.write((username + "\r\n").getBytes());
                protocolManagerOut.write((host + "\r\n").getBytes());
                protocolManagerOut.flush();
                logger.getLogger().info("Forwarding user '" + username + "' to SSH server.");
                // PiperThread is given the client input and the manager output, while this thread
                // runs Piper.pipe from the manager input to the client output. Once pipe returns,
                // close shuts both sockets and interrupts the piper thread.
                mPiperThread = new PiperThread(in , mProtocolManagerSocket.getOutputStream()) ;
                mPiperThread.start();
                Piper.pipe(mProtocolManagerSocket.getInputStream(), out);
                close();
                return ;
            }
            // A GET with a host but no 'Upgrade: websocket' line is closed without a response.
            close();

        }catch (Exception e){
            // Any exception during the handshake or piping ends here, including socket errors
            // caused by close on another thread; close does nothing if it has already run.
            close();
        }
    }

    /**
     * Linear search on the exact, case-sensitive username. The first match decides, and a name
     * absent from the array returns true.
     */
    private boolean isExpired(String username) {
        for (User user : mUsers){
            if (Objects.equals(user.username , username)){
                return user.isExpired() ;
            }
        }
        return true ;
    }

    @Override
    public void close(){
        // getAndSet makes teardown run once, even when both this client's thread and
        // WebsocketServer.close call it.
        if (mClosed.getAndSet(true)){
            return;
        }
        // Closing the sockets first unblocks threads stuck in reads. mainThread may be the calling
        // thread itself, in which case the interrupt only sets its flag.
        Util.closeClosable(mSocket);
        Util.closeClosable(mProtocolManagerSocket);
        if (mPiperThread != null){
            mPiperThread.interrupt();
        }
        if (mainThread != null){
            mainThread.interrupt();
        }
        mWebsocketServer.remove(this);
    }

}
