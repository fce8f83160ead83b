package org.prineza.sshServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.prineza.TestSupport.Echo;

class GrpcToSSHServerTest {

    @Test
    void pipeReachesTheSshServerAndStreamsTheReplyBack() throws Exception {
        int port = freePort();
        try (Echo ssh = new Echo()) {
            GrpcToSSHServer server = new GrpcToSSHServer(port, ssh.port(), "127.0.0.1",
                    TlsServerCredentials.create(TlsTesting.loadCert("server1.pem"), TlsTesting.loadCert("server1.key")));
            Thread thread = new Thread(server::start);
            thread.setDaemon(true);
            thread.start();
            waitForPort(port);

            ManagedChannel channel = Grpc.newChannelBuilderForAddress("127.0.0.1", port,
                    TlsChannelCredentials.newBuilder().trustManager(TlsTesting.loadCert("ca.pem")).build())
                    .overrideAuthority("foo.test.google.fr").build();
            BlockingQueue<Stream.Data> replies = new LinkedBlockingQueue<>();
            StreamObserver<Stream.Data> requests = PiperServiceGrpc.newStub(channel).pipe(new StreamObserver<>() {
                @Override
                public void onNext(Stream.Data value) {
                    replies.add(value);
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                }
            });
            requests.onNext(Stream.Data.newBuilder().setUsername("alice")
                    .setData(ByteString.copyFromUtf8("SSH-2.0-OpenSSH_9.2\r\n")).build());
            Stream.Data reply = replies.poll(10, TimeUnit.SECONDS);
            requests.onCompleted();
            channel.shutdownNow();
            server.stop();

            assertEquals("SSH-2.0-OpenSSH_9.2\r\n", reply.getData().toStringUtf8());
            assertEquals("alice", reply.getUsername());
            assertEquals("SSH-2.0-OpenSSH_9.2\r\n", ssh.received());
        }
    }
}
