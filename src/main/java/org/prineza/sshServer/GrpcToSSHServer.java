/*
 * Runs a TLS gRPC server whose streaming pipe call relays bytes both ways between each gRPC stream
 * and its own new TCP connection to the configured SSH address. main reads a JSON config, builds
 * TLS credentials from the certificate and key files, and then blocks inside start until the
 * server terminates. For each pipe call, PiperService creates an SSHForwarder. Client messages are
 * written to the socket on gRPC's thread, while a dedicated thread reads the socket and sends
 * chunks back tagged with the last username seen. Both directions end through the forwarder's
 * close, which acts only once.
 */
package org.prineza.sshServer;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.belnefen.piperserver.PiperServiceGrpc;
import com.belnefen.piperserver.Stream;

import io.grpc.Grpc;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.prineza.classes.Util;

public class GrpcToSSHServer {
  private final Server mServer;
  private final int mListeningPort;
  private StreamObserver<Stream.Data> mRequestObserver;

  public static void main(String[] args) {
    File configFile = new File("/etc/grpc2ssh/config");
    GrpcToSSHConfig config = null;
    try (FileReader reader = new FileReader(configFile)) {
      // Gson yields null for an empty file instead of throwing, which is why the null check below
      // is needed.
      config = new Gson().fromJson(reader, GrpcToSSHConfig.class);
    } catch (IOException e) {
      System.err.println("grpc2ssh config not found in /etc/grpc2ssh/config");
      return;
    }
    if (config == null) {
      System.err.println(
          "Can not load grpc2ssh config check config syntax in" + " /etc/grpc2ssh/config");
      return;
    }
    final File certFile = new File(config.certFile);
    final File privateKeyFile = new File(config.privateKeyFile);

    try {
      // Both PEM files are read here, so a missing or unreadable certificate or key surfaces as
      // the IOException caught below.
      ServerCredentials credentials = TlsServerCredentials.create(certFile, privateKeyFile);
      GrpcToSSHServer server =
          new GrpcToSSHServer(config.listenPort, config.sshPort, config.sshAddress, credentials);
      // start blocks until the server terminates, so main does not return while the server is
      // running.
      server.start();
    } catch (IOException e) {
      System.err.println(e.getMessage());
    }
  }

  public GrpcToSSHServer(
      int listeningPort,
      int sshPort,
      String sshAddress,
      ServerCredentials serverCredentials) {
    // A single PiperService instance serves every call; it holds only the SSH target, so calls
    // share no per-connection state.
    mServer =
        Grpc.newServerBuilderForPort(listeningPort, serverCredentials)
            .addService(new PiperService(sshPort, sshAddress))
            .build();
    mListeningPort = listeningPort;
  }

  public void start() {
    try {
      mServer.start();
      System.out.println("GrpcToSSH started on port " + mListeningPort);
      // The hook is registered only after a successful start, so JVM exit gives in-flight calls up
      // to the 5-second grace period in stop.
      Runtime.getRuntime()
          .addShutdownHook(
              new Thread(
                  () -> {
                    System.err.println("*** shutting down gRPC server since JVM is shutting down");
                    try {
                      stop();
                    } catch (InterruptedException e) {
                      e.printStackTrace(System.err);
                    }
                    System.err.println("*** server shut down");
                  }));
      mServer.awaitTermination();
    } catch (IOException e) {
      System.err.println("Can not start GrpcToSSH Server" + e.getMessage());
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * shutdown refuses new calls and lets running ones continue; the wait is capped at 5 seconds and
   * does not force-cancel calls still open after that.
   */
  public void stop() throws InterruptedException {
    if (mServer != null) {
      mServer.shutdown().awaitTermination(5, TimeUnit.SECONDS);
    }
  }

  private static class PiperService extends PiperServiceGrpc.PiperServiceImplBase {
    private int mSSHPort;
    private String mSSHAddress;

    public PiperService(int SSHPort, String SSHAddress) {
      this.mSSHPort = SSHPort;
      this.mSSHAddress = SSHAddress;
    }

    @Override
    public StreamObserver<Stream.Data> pipe(final StreamObserver<Stream.Data> responseObserver) {
      try {
        // The reader thread starts before the observer is returned, so SSH output such as the
        // server banner can flow before the client sends anything.
        SSHForwarder forwarder = new SSHForwarder(this.mSSHAddress, this.mSSHPort, responseObserver);
        forwarder.start();
        return forwarder;
      } catch (IOException e) {
        responseObserver.onError(e);
        // the call is closed; what the client still sends is dropped
        return new StreamObserver<Stream.Data>() {
          @Override
          public void onNext(Stream.Data value) {}

          @Override
          public void onError(Throwable t) {}

          @Override
          public void onCompleted() {}
        };
      }
    }
  }

  /**
   * One instance per pipe call. It is both the inbound observer that gRPC feeds and the Runnable
   * of the thread that pumps socket output back to the client.
   */
  private static class SSHForwarder implements StreamObserver<Stream.Data>, Runnable {
    private Socket mSSHSocket;
    private String username = "";
    private Thread mForwarderMainThread;
    /**
     * Volatile because the reader thread checks it in sendResponse while close sets it from gRPC's
     * threads.
     */
    private volatile boolean mClose;
    StreamObserver<Stream.Data> responseObserver;

    public SSHForwarder(String SSHAddress, int SSHPort, StreamObserver<Stream.Data> responseObserver)
        throws IOException {
      this.responseObserver = responseObserver;
      this.mSSHSocket = new Socket(SSHAddress, SSHPort);
      // Disables Nagle so small interactive SSH packets are forwarded without coalescing delay.
      this.mSSHSocket.setTcpNoDelay(true);
    }

    public void start() {
      this.mForwarderMainThread = new Thread(this, "Grpc2SSH_thread");
      this.mForwarderMainThread.start();
    }

    @Override
    public void onNext(Stream.Data value) {
      // Each inbound message overwrites the username, and replies are stamped with the latest one;
      // replies sent before the first client message carry the initial value.
      this.username = value.getUsername();
      byte[] data = value.getData().toByteArray();
      try {
        // The write blocks gRPC's thread until the socket accepts the bytes; any write failure
        // ends the whole call with that error.
        this.mSSHSocket.getOutputStream().write(data);
      } catch (IOException e) {
        this.close(e);
      }
    }

    @Override
    public void onError(Throwable t) {
      this.close(t);
    }

    @Override
    public void onCompleted() {
      this.close(null);
    }

    @Override
    public void run() {
      try (InputStream sshInput = this.mSSHSocket.getInputStream()) {
        int len;
        // A 30720-byte buffer, so each read forwards at most that many bytes as one response
        // message.
        byte[] buff = new byte[1024 * 30];
        len = 0;
        while (len != -1) {
          len = sshInput.read(buff);
          if (len > 0) {
            // The slice is copied because buff is reused by the next read.
            this.sendResponse(Arrays.copyOfRange(buff, 0, len));
          }
        }
        // EOF from the SSH side ends the gRPC stream normally. When close already shut the socket
        // from another thread, read throws instead and the repeated close returns early.
        this.close(null);
      } catch (IOException e) {
        this.close(e);
      }
    }

    private void sendResponse(byte[] data) {
      // Once closed, the response observer has already been completed or failed, so late chunks
      // are dropped rather than sent on a finished stream.
      if (this.mClose) return;
      Stream.Data d =
          Stream.Data.newBuilder().setUsername(this.username).setData(ByteString.copyFrom(data)).build();
      this.responseObserver.onNext(d);
    }

    /**
     * Synchronized together with the flag so that only the first caller's cause is reported. For
     * example, the client completes, and then the reader's SocketException from the closed socket
     * finds mClose set.
     */
    public synchronized void close(Throwable t) {
      if (this.mClose) return;
      this.mClose = true;
      // A null cause means the stream ended normally
      if (t == null) {
        this.responseObserver.onCompleted();
      } else {
        this.responseObserver.onError(t);
      }
      // Closing the socket is what unblocks the reader thread's blocking read; the interrupt alone
      // does not wake classic socket I/O.
      Util.closeClosable(mSSHSocket);
      if (this.mForwarderMainThread != null) {
        this.mForwarderMainThread.interrupt();
      }
    }
  }
}
