/*
 * Runs Piper.pipe on a daemon thread, so an open copy does not keep the JVM alive; any exception
 * ends the thread without a trace.
 */
package org.prineza.classes;

import java.io.InputStream;
import java.io.OutputStream;

public class PiperThread extends Thread {
    private final InputStream in;
    private final OutputStream out;

    public PiperThread(InputStream in, OutputStream out) {
        this.setName("PiperThread");
        this.setDaemon(true);
        this.in = in;
        this.out = out;
    }

    @Override
    public void run() {
        try {
            Piper.pipe(in, out);
        } catch (Exception e) {
        }
    }
}
