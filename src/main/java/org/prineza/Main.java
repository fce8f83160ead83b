/*
 * Accepts TCP connections on port 3335 one after another on the calling thread, reads each
 * request's lines up to the first blank line, prints them and closes the socket; main only starts
 * this loop. The remaining members try out locks and a single-thread executor. startThread starts
 * three threads, two of which contend for one lock. startService bounds a connection attempt with
 * a watchdog that cancels it after two seconds.
 */
package org.prineza;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.prineza.classes.MyLog;

public class Main {
static MyLog logger = new MyLog(Main.class);

    public static void main(String[] args) throws Exception {

        Main main=new Main();
        main.startListening();

    }


    /**
     * Clients are served strictly in sequence, so a client that never sends a blank line or end of
     * stream blocks every later one. The interrupt flag is checked only between connections,
     * because accept blocks until a client arrives.
     */
    public void startListening() throws IOException {
        ServerSocket serverSocket=new ServerSocket(3335);

        while (!Thread.interrupted()) {

            Socket s= serverSocket.accept();
            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader reader= new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            List<String> lines=new ArrayList<>();
            // read header lines until end of stream or the first empty line
            while ((line=reader.readLine())!=null&&!line.isEmpty()){
                lines.add(line);
            }
            // The lines are printed as one List.toString line, e.g. "[GET / HTTP/1.1, Host: x]".
            System.out.println(lines);
            // No reply is written, so the client just sees the connection close.
            s.close();
        }
    }

    static class Client implements Runnable{
        private Socket mSocket;

        public Client(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {

        }
    }

    static class CleanExecutor implements Executor {

        @Override
        public void execute(@NotNull Runnable command) {

        }
    }

    /**
     * The map is filled before the threads start, and Thread.start gives them a happens-before
     * view of those entries.
     */
    private Map<String, Lock> loks=new HashMap<>();


    /**
     * The first two threads look up the same entry and so contend for one ReentrantLock, while the
     * third uses a separate entry and does not wait on them. Start order does not decide which of
     * the first two takes the lock first.
     */
    private void startThread() throws InterruptedException {
        loks.put("jordan",new ReentrantLock());
        loks.put("casey",new ReentrantLock());
        Thread t= new Thread(() -> {
            Lock lok1=loks.get("jordan");
            try{
                if (lok1!=null){
                    lok1.lock();
                    // The sleep happens while the lock is held, so the other thread on the same
                    // lock waits up to two seconds.
                    Thread.sleep(2000);
                    System.out.println("jordan1 done");
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
            finally {
                lok1.unlock();
            }
        });
        t.start();
        Thread t2= new Thread(() -> {
            Lock lok=loks.get("jordan");
            try{
                if (lok!=null){
                    lok.lock();
                    System.out.println("jordan2 done");
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
            finally {
                if (lok!=null)
                    lok.unlock();
            }
        });
        t2.start();
        Thread t3= new Thread(() -> {
            Lock lok=loks.get("casey");
            try{
                if (lok!=null){
                    lok.lock();
                    System.out.println("casey done");
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
            finally {
                if (lok!=null)
                    lok.unlock();
            }
        });
        t3.start();

    }

    private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core and one maximum thread over an unbounded queue run tasks strictly one at a time,
     * and later submissions wait in the queue.
     */
    private ThreadPoolExecutor mExecutorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
    private Future mFuture;

    /**
     * Submits a connect task, then starts a watchdog that cancels it after two seconds. Meanwhile
     * the caller blocks in get until the task ends or is cancelled, then queues a second task and
     * shuts the pool down.
     */
    private void startService() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("started");
                    URLConnection connection= new URL("https://s5.host.example:4949").openConnection();
                    connection.setConnectTimeout(2000);
                    connection.connect();
                    System.out.println("connected");
                }catch (IOException e) {
                    throw new RuntimeException(e);
                }

            }
        };

        mFuture=mExecutorService.submit(r);
        // cancel the task if it is still running after two seconds
        new Thread(()->{
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // cancel(true) interrupts the worker and makes a pending get throw
            // CancellationException at once, even if connect is still blocked.
            mFuture.cancel(true);
            mExecutorService.remove(r);
        }).start();

        try {
            // A failed connect, such as one hitting the 2000 ms timeout, surfaces as
            // ExecutionException; cancellation surfaces as CancellationException. The catch
            // handles both.
            mFuture.get();
        }catch (Exception e){
            System.out.println("canceedl");
        }
        // This runs on the same single worker, so it starts only after the first task has actually
        // returned.
        mExecutorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                System.out.println("second");
                return null;
            }
        });
        // shutdown refuses new tasks but still runs the already-queued second one.
        mExecutorService.shutdown();
    }
}
