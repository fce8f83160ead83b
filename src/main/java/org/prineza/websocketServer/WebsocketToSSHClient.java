/*
 * Bridges a source stream to the PiperService over a gRPC bidirectional stream. start opens the
 * call, with incoming messages written to the source output, and launches a thread that first
 * sends the bytes already read from the source, then forwards each later read tagged with the
 * username. End of input, a stream error, completion or an explicit close all run the synchronized
 * close once. It ends the request side with onError, closes the source input, shuts down the
 * channel and interrupts the reader thread.
 */
package org.prineza.websocketServer;

import com.google.protobuf.ByteString;
import com.belnefen.piperserver.PiperServiceGrpc;
import com.belnefen.piperserver.Stream;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.prineza.classes.Util;

public class WebsocketToSSHClient extends Client implements Runnable{
    private final String username ;
    private final PiperServiceGrpc.PiperServiceStub mPiperService ;
    private final InputStream mSourceInput ;
    private final OutputStream mSourceOutput ;
    private StreamObserver<Stream.Data> mRequestObserver ;
    private volatile boolean mClosed ;
    private Thread mWebsocketToSshMainThread ;
    private byte[] alreadyReadData ;
    private ManagedChannel mManagedChannel;

    public WebsocketToSSHClient(String id ,
                                String username,
                                ManagedChannel channel ,
                                InputStream sourceInput,
                                OutputStream sourceOutput ,
                                byte[] alreadyReadData) {
        super(id);
        this.username = username ;
        mPiperService = PiperServiceGrpc.newStub(channel) ;
        mSourceInput = sourceInput ;
        mSourceOutput = sourceOutput ;
        this.alreadyReadData = alreadyReadData;
        mManagedChannel = channel ;
    }

    /**
     * Must run before sendData, since mRequestObserver is only set here. The call is opened before
     * the reader thread starts, so the first send has an observer.
     */
    public void start(){
        StreamObserver<Stream.Data> observer = new StreamObserver<Stream.Data>() {
            @Override
            public void onNext(Stream.Data value) {
                // Runs on a gRPC callback thread; a failed write closes the whole bridge.
                byte[] data = value.getData().toByteArray();
                try {
                    mSourceOutput.write(data);
                } catch (IOException e) {
                    close(e);
                }
            }

            @Override
            public void onError(Throwable t) {
                close(t);
            }

            @Override
            public void onCompleted() {
                close(null);
            }
        };
        this.mRequestObserver = mPiperService.pipe(observer);
        this.mWebsocketToSshMainThread =
                new Thread(this , "Websocket_to_ssh_main_thread") ;
        mWebsocketToSshMainThread.start();
    }

    /**
     * Synchronized together with the volatile flag, so concurrent callbacks and the reader thread
     * tear down only once. The request side is ended with onError carrying the cause, which is
     * null for completion or an explicit close. Only the input stream is closed here; the output
     * is left open.
     */
    private synchronized void close(Throwable throwable){
        if (mClosed){
            return;
        }
        mClosed = true ;
        if (mRequestObserver != null){
            mRequestObserver.onError(throwable);
        }
        Util.closeClosable(mSourceInput);
        mManagedChannel.shutdown() ;
        if (mWebsocketToSshMainThread != null){
            mWebsocketToSshMainThread.interrupt();
        }
    }

    public void sendData(byte[] data){
        Stream.Data d = Stream.Data.newBuilder().setData(ByteString.copyFrom(data))
                .setUsername(username).build();
        mRequestObserver.onNext(d);
    }

    @Override
    public void run() {
        // Write firstly already read data from source input stream (websocket)
        sendData(alreadyReadData);
        // Reads up to 30720 bytes per call and sends only the filled part, e.g. a 100-byte read
        // sends a 100-byte message.
        byte[] buff = new byte[30720] ;
        int len = 0 ;
        while (len != -1 && !mClosed){
            try {
                len= mSourceInput.read(buff);
                if (len > 0 ){
                    sendData(Arrays.copyOfRange(buff , 0 , len));
                }
            } catch (IOException e) {
                // After close, the loop condition sees mClosed and stops.
                close(e);
            }
        }
        // End of input with no earlier close is reported to the service as an IOException.
        if (len == -1 && !mClosed){
            close(new IOException("Websocket inputStream closed")) ;
        }
    }

    public boolean isClosed() {
        return mClosed ;
    }

    @Override
    public void close(){
        close(null);
    }
}
