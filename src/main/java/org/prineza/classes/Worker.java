/*
 * Runs queued Runnables one at a time on a single executor thread. put enqueues work, start
 * launches the loop that takes and runs it, and shutdown stops accepting work while the loop
 * drains what is already queued. start must run before shutdown, because shutdown cancels the
 * future that start creates. A task that throws is logged and does not stop the loop.
 */
package org.prineza.classes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Worker {
    private static final MyLog logger = new MyLog(Worker.class);

    private ExecutorService mExecutorService;

    private final LinkedBlockingQueue<Runnable> mQueue;

    private Future mFuture;

    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    public Worker(){
        this(Executors.newSingleThreadExecutor(), new LinkedBlockingQueue<Runnable>());
    }

    public Worker(ExecutorService executorService, LinkedBlockingQueue<Runnable> queue) {
        mExecutorService = executorService;
        mQueue = queue;
    }

    public void put(Runnable work){
        if (mIsShutdown.get()) return;
        // After shutdown, new work is dropped without notice; the default constructor's queue is
        // unbounded, so offer succeeds there.
        mQueue.offer(work);
    }

    public void start(){
        mFuture = mExecutorService.submit(() -> {
            try {
                // Runs until shutdown is set and the queue is empty, so work queued before
                // shutdown still runs; take blocks while the queue is empty.
                while (!(mIsShutdown.get() && mQueue.isEmpty())) {
                    Runnable work = mQueue.take();
                    try {
                        work.run();
                    }catch (Exception e) {
                        logger.getLogger().error("Exception in worker", e);
                    }
                }
            }catch (InterruptedException e) {
                // An interrupt without shutdown restarts the loop on a fresh single-thread
                // executor with the same queue; an interrupt after shutdown simply ends the loop.
                if (!mIsShutdown.get()){
                    logger.getLogger().error("Flusher interrupted when it is not shutdown. try starting it again");
                    mFuture.cancel(true);
                    mExecutorService.shutdown();
                    mExecutorService = Executors.newSingleThreadExecutor();
                    start();
                }
            }
        });
    }
    public void shutdown(){
        if (mIsShutdown.getAndSet(true)) return;
        // With an empty queue the loop is blocked in take, so cancelling with interrupt wakes it
        // up to exit; with work pending, the loop ends by itself after draining.
        if (mQueue.isEmpty()) mFuture.cancel(true); // mark interrupted
        mExecutorService.shutdown();
    }
    public void awaitTermination(){
        boolean terminated = false;
        while (!terminated){
            try {
                // Waits in 2-second slices until the executor finishes; an interrupt ends the wait
                // early.
                terminated = mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
            }catch (InterruptedException e) {
                break;
            }
        }
    }
    public boolean isShutdown(){
        return mIsShutdown.get();
    }
}
