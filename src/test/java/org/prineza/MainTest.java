/*
 * Starts the program's main entry on a daemon thread, waits until something accepts on port 3335,
 * sends one HTTP request head and checks what gets printed. The test expects the connection to be
 * closed after its header lines are read, and the two header lines to be printed as one bracketed
 * list. System.out is swapped for an in-memory buffer during the run and restored in the finally
 * block, even when an assertion or connect fails.
 */
package org.prineza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.prineza.TestSupport.waitForPort;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsTheHeaderLinesOfAConnection() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // main runs on its own thread so the test can connect while it keeps listening; the
            // daemon flag keeps that thread from holding the JVM open after the test.
            Thread thread = new Thread(() -> {
                try {
                    Main.main(new String[0]);
                } catch (Exception ignored) {
                }
            });
            thread.setDaemon(true);
            thread.start();
            waitForPort(3335);
            try (Socket socket = new Socket("127.0.0.1", 3335)) {
                socket.setSoTimeout(10000);
                socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: example.com\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // the connection is closed once its header lines are read
                assertEquals(-1, socket.getInputStream().read());
            }
            // Printing may land after the socket is closed, so this polls up to 100 times at 50 ms
            // (about 5 s) for the closing bracket of the Host entry.
            for (int i = 0; i < 100 && !printed.toString().contains("example.com]"); i++) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        // The whole captured output is passed as the failure message so a mismatch shows what was
        // printed.
        assertTrue(printed.toString().contains("[GET / HTTP/1.1, Host: example.com]"), printed.toString());
    }
}
