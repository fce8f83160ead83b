package org.prineza.sshServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.freePort;
import static org.prineza.TestSupport.waitForPort;

import com.belnefen.piperserver.PiperServiceGrpc;
import com.belnefen.piperserver.Stream;
import com.google.protobuf.ByteString;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.TlsChannelCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.StreamObserver;
import io.grpc.testing.TlsTesting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.prineza.TestSupport.Echo;

class GrpcToSSHServerTest {
    /**
     * Filled by the response observer on gRPC threads and drained with a timed poll by the test
     * thread.
     */
    private final BlockingQueue<Stream.Data> mReplies = new LinkedBlockingQueue<>();
    /**
     * Counted down once when the server completes the stream.
     */
    private final CountDownLatch mCompleted = new CountDownLatch(1);
    private GrpcToSSHServer mServer;
    private ManagedChannel mChannel;

    /**
     * Starts grpc2ssh in front of the SSH server on sshPort and opens a pipe through it.
     */
    private StreamObserver<Stream.Data> pipe(int sshPort) throws Exception {
        int port = freePort();
        mServer = new GrpcToSSHServer(port, sshPort, "127.0.0.1",
                TlsServerCredentials.create(TlsTesting.loadCert("server1.pem"), TlsTesting.loadCert("server1.key")));
        Thread thread = new Thread(mServer::start);
        thread.setDaemon(true);
        thread.start();
        // Blocks until the gRPC port accepts, so the channel below does not race the server start.
        waitForPort(port);

        mChannel = Grpc.newChannelBuilderForAddress("127.0.0.1", port,
                TlsChannelCredentials.newBuilder().trustManager(TlsTesting.loadCert("ca.pem")).build())
                .overrideAuthority("foo.test.google.fr").build();
        // Returns the request side of the pipe; everything the server sends comes back through
        // this observer.
        return PiperServiceGrpc.newStub(mChannel).pipe(new StreamObserver<>() {
            @Override
            public void onNext(Stream.Data value) {
                mReplies.add(value);
            }

            // Errors are ignored; a failure shows up as a null reply or as the latch timing out.
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
                mCompleted.countDown();
            }
        });
    }

    @Test
    void pipeReachesTheSshServerAndStreamsTheReplyBack() throws Exception {
        try (Echo ssh = new Echo()) {
            StreamObserver<Stream.Data> requests = pipe(ssh.port());
            // The username and the first bytes travel together in one message.
            requests.onNext(Stream.Data.newBuilder().setUsername("alice")
                    .setData(ByteString.copyFromUtf8("SSH-2.0-OpenSSH_9.2\r\n")).build());
            Stream.Data reply = mReplies.poll(10, TimeUnit.SECONDS);
            // The stream, channel and server are shut down before the assertions so nothing keeps
            // running after a failure.
            requests.onCompleted();
            mChannel.shutdownNow();
            mServer.stop();

            assertEquals("SSH-2.0-OpenSSH_9.2\r\n", reply.getData().toStringUtf8());
            // The reply carries the username back along with the data.
            assertEquals("alice", reply.getUsername());
            // The echo server received exactly the bytes sent, so nothing was added or dropped on
            // the way in.
            assertEquals("SSH-2.0-OpenSSH_9.2\r\n", ssh.received());
        }
    }

    @Test
    void bannerSentFirstReachesTheCallerAndTheSshServerClosingEndsTheStream() throws Exception {
        try (ServerSocket ssh = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                // Try-with-resources closes the connection right after the banner, which should
                // end the gRPC stream.
                try (Socket socket = ssh.accept()) {
                    socket.getOutputStream().write("SSH-2.0-OpenSSH_9.2\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            });
            server.setDaemon(true);
            server.start();
            // No request is sent, so any reply must come from data the SSH side sent first.
            pipe(ssh.getLocalPort());
            Stream.Data reply = mReplies.poll(10, TimeUnit.SECONDS);
            boolean completed = mCompleted.await(10, TimeUnit.SECONDS);
            mChannel.shutdownNow();
            mServer.stop();

            // The null check turns a missing reply into an assertion failure instead of a
            // NullPointerException.
            assertEquals("SSH-2.0-OpenSSH_9.2\r\n", reply == null ? null : reply.getData().toStringUtf8());
            assertTrue(completed);
        }
    }
}
