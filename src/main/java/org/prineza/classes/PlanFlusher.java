/*
 * Batches plan traffic updates before writing them to the database. Producers call put, and a
 * single worker takes plans from the queue and merges each into a per-id FlusherObject. It writes
 * through the Repository when the cache threshold is reached, the plan turns invalid, or the plan
 * has been idle over five minutes. start must run before shutdown, which stops the worker and then
 * flushes the plans still held.
 */
package org.prineza.classes;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prineza.database.Repository;

public class PlanFlusher {
    private static final MyLog logger=new MyLog(PlanFlusher.class);
    private ExecutorService mExecutorService;
    private final LinkedBlockingQueue<UserTrafficPlan> mQueue;
    private final Map<String,FlusherObject> mAllPlans=new ConcurrentHashMap<>();
    private final Repository mRepository;
    private Future mFuture;
    private long lastFlushCheckDate;
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private static final long MAX_DIFF=5*60*1000; //5 min
    private final AtomicBoolean mIsShutdown=new AtomicBoolean(false);

    public PlanFlusher(Repository repository) {
        this(Executors.newSingleThreadExecutor(), new LinkedBlockingQueue<>(), repository);
    }

    public PlanFlusher(ExecutorService executorService, LinkedBlockingQueue<UserTrafficPlan> queue, Repository repository) {
        this.mExecutorService = executorService;
        this.mQueue = queue;
        this.mRepository=repository;
    }

    public void put(UserTrafficPlan plan) {
        // Once shutdown has begun, new updates are dropped.
        if (mIsShutdown.get())
            return;
        mQueue.offer(plan);
    }

    public void start() {
        lastFlushCheckDate=System.currentTimeMillis();
        mFuture = mExecutorService.submit(() -> {
            try {
                while (!mIsShutdown.get()) {
                    UserTrafficPlan plan = mQueue.take();
                    // The first plan for an id is only stored, with cache 0 and lastModify 0. It
                    // is not checked for flushing here, but the next periodic check sees it as
                    // idle and writes it.
                    FlusherObject flusherObject = mAllPlans.putIfAbsent(plan.id, new FlusherObject(plan));
                    if (flusherObject != null) {
                        flusherObject.addTraffic(plan);
                        if (flusherObject.shouldFlush()) {
                            flush(flusherObject);
                        }
                    }

                    // Idle plans are checked only when an item arrives, because take blocks, and
                    // at most once per five minutes.
                    long currentMillis=System.currentTimeMillis();
                    long diff=currentMillis-lastFlushCheckDate;
                    if (diff>MAX_DIFF){
                        lastFlushCheckDate=currentMillis;
                        checkAll(currentMillis);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt outside shutdown replaces the executor and calls start again, which
                // reassigns mFuture and restarts the idle timer.
                if (!mIsShutdown.get()){
                    logger.getLogger().error("Flusher interrupted when it is not shutdown. try starting it again");
                    mFuture.cancel(true);
                    mExecutorService.shutdown();
                    mExecutorService=Executors.newSingleThreadExecutor();
                    start();
                }
            }
        });
    }

    private void checkAll(long currentTime) {
        List<FlusherObject> flushingList=new ArrayList<>();
        mAllPlans.forEach((key,value)->{
            long diff=(currentTime-value.getLastModify());
            if (diff>MAX_DIFF) {
                flushingList.add(value);
            }
        });

        flushingList.forEach(this::flush);

    }

    private void flush(FlusherObject flusherObject) {
        try {
            // The plan's absolute traffic total is written. The entry is removed only after the
            // write succeeds, so a failed write stays cached for a later attempt.
            mRepository.updateTraffic(flusherObject.getPlan(),flusherObject.getPlan().traffic);
            // A later update for this id creates a fresh FlusherObject with an empty cache.
            mAllPlans.remove(flusherObject.getPlan().id);
        } catch (SQLException e) {
            logger.getLogger().error("Error when flushing plan for user {}",flusherObject.getPlan().username,e);
        }
    }

    public void shutdown() {
        // getAndSet makes every call after the first return at once.
        if (mIsShutdown.getAndSet(true))
            return;

        // cancel(true) interrupts take, and the catch then sees the shutdown flag and lets the
        // worker end.
        mFuture.cancel(true);
        mExecutorService.shutdown();
        // write the traffic that has not reached its flush threshold yet
        awaitTermination();
        // The worker has ended, so the remaining entries are written on the calling thread without
        // concurrent changes.
        mAllPlans.values().forEach(this::flush);
        mAllPlans.clear();
    }

    /**
     * Waits in two-second rounds until the executor terminates, and stops early if the waiting
     * thread is interrupted.
     */
    public void awaitTermination() {
        boolean terminated = false;
        while (!terminated) {
            try {
                terminated = mExecutorService.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public boolean isShutdown(){
        return mIsShutdown.get();
    }

}
