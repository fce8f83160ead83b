/*
 * Copies a stream in 30 KB chunks, flushing after every write, until end of stream or interrupt.
 * The interrupt flag is checked only between blocking reads. Only at end of stream is the output
 * closed, so the receiving side also sees its stream end.
 */
package org.prineza.classes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Piper {
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[30 * 1024];
        int len = 0;
        Thread current = Thread.currentThread();
        while (!current.isInterrupted() && len != -1) {
            len = in.read(buff);
            if (len > 0) {
                out.write(buff, 0, len);
                out.flush();
            }
        }
        if (len == -1)
            out.close();
    }
}
