/*
 * Relays one connection in both directions. Bytes already read from the source are written to dest
 * first. A daemon PiperThread then copies dest to source while the calling thread copies source to
 * dest. When that copy ends, both sockets are closed and the helper thread is interrupted.
 */
package org.prineza.classes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class Forwarder implements Runnable {
    private final Socket source;
    private final Socket dest;
    private final byte[] readeData;
    private PiperThread mPiperThread;

    public Forwarder(Socket source, Socket dest,byte[] readeData) throws SocketException {
        dest.setKeepAlive(true);
        source.setKeepAlive(true);
        this.source = source;
        this.dest = dest;
        this.readeData=readeData;
    }

    @Override
    public void run() {
        try (InputStream sourceInput = source.getInputStream();
             OutputStream sourceOutput = source.getOutputStream();
             InputStream destInput = dest.getInputStream();
             OutputStream destOutput = dest.getOutputStream()

        ) {
            mPiperThread = new PiperThread(destInput, sourceOutput);
            mPiperThread.start();
            // Writing the already-read bytes before piping keeps them ahead of any later source
            // data.
            destOutput.write(readeData);
            Piper.pipe(sourceInput, destOutput);
        } catch (Exception e) {
        }

        // This runs after normal end or any exception, since the catch is empty. Closing the
        // sockets also unblocks the PiperThread's pending read.
        Util.closeClosable(source);
        Util.closeClosable(dest);
        if (mPiperThread != null) {
            mPiperThread.interrupt();
        }

    }
}
