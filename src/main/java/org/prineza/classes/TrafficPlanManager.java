/*
 * Keeps each user's current traffic plan in an in-memory cache and resolves it under a per-user
 * lock. On a cache miss or an invalid cached plan, the plan is loaded from the repository, and
 * expired plans are handed to a background worker for archiving. The worker also rewrites the
 * users file whenever a plan's expire date is computed. Traffic added to a cached plan is mutated
 * in place, and a copy goes to the plan flusher. `initialize` should run first, since it sets the
 * users file path that the worker's file rewrite reads. `shutdown` drains the flusher, writes
 * every cached counter back in one batch, and then drains the worker.
 */
package org.prineza.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.grpc.netty.shaded.io.netty.channel.EventLoopGroup;
import io.grpc.netty.shaded.io.netty.util.concurrent.EventExecutor;
import io.grpc.netty.shaded.io.netty.util.concurrent.EventExecutorGroup;
import io.grpc.netty.shaded.io.netty.util.concurrent.Future;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.VisibleForTesting;
import org.prineza.database.Repository;

/**
 * A single shared instance is reached through getInstance. All per-user state is keyed by
 * username.
 */
public class TrafficPlanManager
{
    public static final long MAX_CACHE_TRAFFIC = 52428800L;
    private static final MyLog logger = new MyLog(TrafficPlanManager.class);
    /**
     * Cleared at the end of shutdown, so the next getInstance call builds a fresh manager with a
     * newly started flusher and worker.
     */
    private static TrafficPlanManager INSTANCE;
    private final Gson                            mGson              = new GsonBuilder().setPrettyPrinting()
                                                                                        .excludeFieldsWithoutExposeAnnotation()
                                                                                        .create();
    /**
     * Holds the active plan per user. Entries are added with putIfAbsent, dropped when the plan
     * turns invalid, and cleared by removeCache, clearCache or shutdown.
     */
    private final ConcurrentHashMap<String, UserTrafficPlan> mAllUserTraffics   = new ConcurrentHashMap<>(); //threadsafe
    /**
     * Counts open connections per user. clientActivated raises a count, clientInactivated lowers
     * it, and onlineUsers reads the counts.
     */
    private final ConcurrentHashMap<String, AtomicInteger> mActiveClients    = new ConcurrentHashMap<>(); //threadsafe
    /**
     * Holds one ReentrantLock per username, created lazily by lock(). The lock is reentrant so
     * that changePlan, deletePlan and deleteUser can call getActiveUserPlanSync or removeCache
     * again while already holding it.
     */
    private final ConcurrentHashMap<String, Lock> mLocks = new ConcurrentHashMap<>();
    private final Repository mRepository;
    private final PlanFlusher mPlanFlusher;
    private final Worker mWorker;
    /**
     * Path of the whitespace-separated users text file that setExpireDateInUsersFile rewrites.
     */
    private String mUserFilerPath;
    /**
     * Once set by shutdown, getActiveUserPlanSync returns null. isValid then reports false, and
     * addTraffic does nothing.
     */
    private boolean mClosed;

    /**
     * The flusher and the worker are started right away, so they run from construction until
     * shutdown stops them.
     */
    private TrafficPlanManager(Repository repository)
    {
        mRepository = repository;
        mPlanFlusher = new PlanFlusher(mRepository);
        mPlanFlusher.start();
        mWorker = new Worker();
        mWorker.start();
    }

    public static TrafficPlanManager getInstance() throws SQLException {
        return getInstance(Repository.getInstance() );
    }

    /**
     * The repository argument is used only when no instance exists yet. Later calls return the
     * existing manager and ignore the argument.
     */
    public static TrafficPlanManager getInstance(Repository repository)
    {
        if (INSTANCE == null)
        {
            INSTANCE = new TrafficPlanManager(repository);
        }
        return INSTANCE;
    }

    /**
     * The users file path is stored before the marker check, so it is set even when the import is
     * skipped. The import runs once: every *.json file in the directory is read as one user's plan
     * list, and all plans are inserted in a single repository call. The .dbinit marker is created
     * only after that call, so a failed insert is retried on the next start.
     */
    public void initialize(String usersFilePath, String userTrafficPlansDirPath) throws Exception
    {
        File init = new File(userTrafficPlansDirPath, ".dbinit");

        mUserFilerPath = usersFilePath;

        if (init.exists())
            return;

        File usersTrafficPlansDir = new File(userTrafficPlansDirPath);

        if(!usersTrafficPlansDir.exists()) {
            throw new FileNotFoundException("Can not find Users Traffic plan dir in "+userTrafficPlansDirPath);
        }

        File[] allUsersTrafficFiles = usersTrafficPlansDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".json");
            }
        });

        // listFiles returns null when the path is not a readable directory. A directory with no
        // JSON files gives an empty array instead, which still inserts nothing and writes the
        // marker.
        if(allUsersTrafficFiles == null) {
            throw new FileNotFoundException("UserTrafficDir is empty");
        }

        List<UserTrafficPlan> allPlans = new ArrayList<>();
        for (File f : allUsersTrafficFiles)
        {
            // For example, the file bob.json yields the username bob. replace strips every ".json"
            // occurrence in the name.
            String username = f.getName().trim().replace(".json", "");
            List<UserTrafficPlan> userPlans = readUserTrafficPlans(username,usersTrafficPlansDir);
            allPlans.addAll(userPlans);
        }

        mRepository.addUserTrafficPlan(allPlans.toArray(new UserTrafficPlan[0]));
        logger.getLogger().info("All plans wrote to db");
        init.createNewFile();
    }

    /**
     * The first connection inserts a counter set to 1. Each later connection increments the
     * existing counter in place, and the new AtomicInteger passed in is discarded.
     */
    public void clientActivated(String username) {
        mActiveClients.merge(username, new AtomicInteger(1), (old,value)-> {
            old.incrementAndGet();
            return old;
        });
    }
    /**
     * The counter stays in the map even at zero. onlineUsers skips counts that are not positive.
     */
    public void clientInactivated(String username) {
        AtomicInteger ai = mActiveClients.get(username);
        if(ai != null)
            ai.decrementAndGet();
    }

    @VisibleForTesting
    public UserTrafficPlan getCache(String username)
    {
        return  mAllUserTraffics.get(username);
    }

    /**
     * Runs the lock-taking, possibly database-bound lookup on the given executor instead of the
     * caller's thread.
     */
    public Future<UserTrafficPlan> getActiveUserPlan(String username, EventExecutor eventExecutors)
    {
        return eventExecutors.submit(new Callable<UserTrafficPlan>()
        {
            @Override
            public UserTrafficPlan call() throws Exception
            {
                return getActiveUserPlanSync(username);
            }
        });
    }

    /**
     * Under the user's lock, a cached plan that is still valid is returned directly. Otherwise the
     * user's unarchived plans are loaded, invalid ones are set aside for archiving, and the first
     * remaining plan becomes active. That plan's expire date is calculated from now when it has no
     * start date, or when now is still before its start date. The result is cached, and null means
     * no usable plan.
     */
    public UserTrafficPlan getActiveUserPlanSync(String username)
    {
        if(mClosed)
            return null;
        Lock lock = lock(username);
        try
        {
            UserTrafficPlan currentPlan = mAllUserTraffics.get(username);
            if(currentPlan != null) {
                if(currentPlan.isValid())
                    return currentPlan;
                else
                    mAllUserTraffics.remove(username);
            }

            // An SQLException from the expire-date update lands in the outer catch and returns
            // null. Any archive job has already been queued by then, but the next plan is not
            // cached.
            try
            {
                List<UserTrafficPlan> plans = null;
                try
                {
                    // A query failure leaves plans null, so the caller sees the same null result
                    // as for a user with no plans.
                    plans = mRepository.getUserPlans(username);
                }
                catch (SQLException e)
                {
                    logger.getLogger().error("Error when getting all plans for user {} from database",username);
                }

                if(plans == null)
                    return null;

                UserTrafficPlan next = null;
                List<UserTrafficPlan> archives = new ArrayList<>();

                // remove the expired cached plan, or every invalid plan when nothing
                // was cached, from the list and queue them for archiving.
                if(currentPlan != null) {
                    // Matching the cached instance relies on UserTrafficPlan.equals. The archived
                    // entry is a copy, so later changes cannot alter what the worker writes.
                    plans.remove(currentPlan);
                    archives.add(currentPlan.copy());
                } else {
                    int size = plans.size();
                    // The loop walks backwards so that removing index i does not shift the indices
                    // still to be checked. For example, with size 3 and invalid plans at 0 and 2,
                    // i=2 removes one, i=1 keeps its plan, and i=0 removes the other, leaving one
                    // plan.
                    for(int i=size-1;i>=0;i--) {
                        if(!plans.get(i).isValid()) {
                            currentPlan = plans.remove(i);
                            archives.add(currentPlan.copy());
                        }
                    }
                }

                //get next plan.
                if(!plans.isEmpty())
                    next = plans.get(0);

                boolean shouldUpdate = false;
                if(next != null)
                {
                    ZonedDateTime nextStartDate = next.getStartDate();

                    if(nextStartDate != null) {
                        // Current time is taken in the fixed Asia/Tehran zone before it is
                        // compared with the plan's start date.
                        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Tehran"));
                        // true if now < nextStartDate
                        if(now.isBefore(nextStartDate)) {
                            next.calculateExpireDateFromNow();
                            // The users file rewrite is only queued on the worker, while the
                            // database row is updated below within this call.
                            setExpireDateInUsersFile(username, next.getExpireDate());
                            shouldUpdate = true;
                        }
                    } else {
                        next.calculateExpireDateFromNow();
                        setExpireDateInUsersFile(username, next.getExpireDate());
                        shouldUpdate = true;
                    }

                }

                // Archiving runs later on the worker, after this method has released the lock.
                if(!archives.isEmpty())
                {
                    archive(username, archives);
                }

                if(next != null)
                {
                    if(shouldUpdate) {
                        UserTrafficPlanUpdate update = UserTrafficPlanUpdate.newBuilder(next.id,next.username)
                                .setExpireDate(next.expireDate);
                        mRepository.updateUserTrafficPlan(update);
                    }
                    // Once cached, following calls return this same instance until isValid turns
                    // false.
                    putUserTraffic(username, next);
                }
                return next;
            } catch (SQLException e) {
                logger.getLogger().error("Error when getting current user plan ",e);
                return null;
            }

        } finally
        {
            // Runs on every return path, including the early null returns.
            unlock(username, lock);
        }
    }


    /**
     * The worker reads the whole users file into memory and finds the line whose first
     * whitespace-separated token is the username. On that line the second token is replaced with
     * the expire date as yyyy-MM-dd and runs of whitespace are collapsed to single spaces. Every
     * line is trimmed, and the file is then overwritten. I/O errors are logged and not rethrown.
     */
    private void setExpireDateInUsersFile(String username, ZonedDateTime expireDate)
    {
        mWorker.put(new Runnable()
        {
            @Override
            public void run()
            {
                File usersFile = new File(mUserFilerPath);
                try
                {
                    StringBuilder linesBuilder = new StringBuilder();
                    try(BufferedReader reader = new BufferedReader(new FileReader(usersFile))) {
                        String line = null;
                        while ((line = reader.readLine()) != null)
                        {
                            line = line.trim();
                            if ( line.split("\\s+")[0].equals(username))
                            {
                                String[] splits = line.split("\\s+");
                                splits[1] = expireDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                                StringBuilder b = new StringBuilder();
                                for (int j = 0; j < splits.length; j++)
                                {
                                    b.append(splits[j]);
                                    if (j < splits.length - 1)
                                    {
                                        b.append(" ");
                                    }
                                }
                                line = b.toString();
                            }
                            linesBuilder.append(line).append(System.lineSeparator());
                        }
                    }
                    try(BufferedWriter writer = new BufferedWriter(new FileWriter(usersFile))) {
                        // The final trim drops the last line separator, so the rewritten file ends
                        // without a newline.
                        writer.write(linesBuilder.toString().trim());
                    }
                }
                catch (IOException e)
                {
                    logger.getLogger().error("Can not read lines from users file ",e);
                }
            }
        });
    }

    /**
     * The list is handed to the worker as is. Each caller passes a freshly built list.
     */
    private void archive(String username, List<UserTrafficPlan> currentPlan) {
        mWorker.put(()->{
            try
            {
                mRepository.archive(currentPlan.toArray(new UserTrafficPlan[0]));
            }
            catch (SQLException e)
            {
                logger.getLogger().error("Error when archive user plan fo user {}", username, e);
            }
        });
    }

    /**
     * With retrieveArchive true the result also includes archived plans. If the cached plan is in
     * the list (matched by equals), it is replaced by a copy of the cache, so the in-memory
     * traffic is shown instead of a possibly stale row. No user lock is taken, and null is
     * returned on database errors.
     */
    public List<UserTrafficPlan> getAllPlans(String username, boolean retrieveArchive) {
        try
        {
            List<UserTrafficPlan> all;
            if(retrieveArchive) {
                all = mRepository.getAllUserPlans(username);
            } else {
                all = mRepository.getUserPlans(username);
            }


            UserTrafficPlan cache = getCache(username);
            int currentIndex = -1;

            if(cache != null) {
                currentIndex = all.indexOf(cache);
            }

            if(currentIndex != -1) {
                all.set(currentIndex,cache.copy());
            }

            return all;
        }
        catch (SQLException e)
        {
            logger.getLogger().error("Error when getting all plans for user {} from database", username, e);
            return null;
        }
    }

    /**
     * Parses username.json as a JSON array of plans and sorts it ascending by the index field.
     * Returns null when the file does not exist.
     */
    public List<UserTrafficPlan> readUserTrafficPlans(String username, File plansDir) throws IOException
    {

        File plansFile = new File(plansDir, username + ".json");

        if (!plansFile.exists())
            return null;

        try(FileReader r = new FileReader(plansFile))
        {
            List<UserTrafficPlan> allPlans = mGson.fromJson(r, new TypeToken<List<UserTrafficPlan>>()
            {
            }.getType());
            allPlans.sort(new Comparator<UserTrafficPlan>()
            {
                @Override
                public int compare(UserTrafficPlan o1, UserTrafficPlan o2)
                {
                    return Integer.compare(o1.index, o2.index);
                }
            });
            return allPlans;
        }
    }

    /**
     * Takes the user's lock, so a call from a method already holding it nests reentrantly.
     */
    public void removeCache(String username) {
        Lock lock = lock(username);
        try {
            mAllUserTraffics.remove(username);
        } finally {
            unlock(username,lock);
            // a caller that still holds the lock keeps it in the map
            if (!((ReentrantLock) lock).isHeldByCurrentThread())
                mLocks.remove(username);
        }
    }

    /**
     * Writes the cached plan's traffic counter to the repository right away, bypassing the
     * flusher. Nothing is written when the user has no cached plan.
     */
    public void flushNow(String username) {
        Lock lock = lock(username);
        try
        {
            UserTrafficPlan plan = getCache(username);
            if(plan != null) {
                mRepository.updateTraffic(plan, plan.traffic);
            }
        }
        catch (SQLException e)
        {
            logger.getLogger().error("Error when flushNow {}",username,e);
        }
        finally
        {
            unlock(username, lock);
        }
    }

    /**
     * Runs the cache insert below on the given event loop group.
     */
    public Future<Void> putUserTraffic(String username, UserTrafficPlan traffic, EventLoopGroup group)
    {

        return group.submit(new Callable<Void>()
                            {
                                @Override
                                public Void call() throws Exception
                                {
                                    putUserTraffic(username, traffic);
                                    return null;
                                }
                            }
                           );
    }


    /**
     * A plan already cached for the user is kept, and a null plan is ignored.
     */
    public void putUserTraffic(String username, UserTrafficPlan traffic)
    {
        if (traffic == null)
            return;

        mAllUserTraffics.putIfAbsent(username, traffic);
    }

    public Future<Boolean> isValidAsync(String username, EventExecutorGroup group)
    {
        return group.submit(() -> isValid(username));
    }

    /**
     * Resolves the active plan first, so a call can load, archive or cache plans. Returns false
     * when no plan exists, after shutdown, or on database errors.
     */
    public boolean isValid(String username)
    {
        UserTrafficPlan userTraffic = getActiveUserPlanSync(username);
        if(userTraffic != null)
            return userTraffic.isValid();
        return false;
    }


    public Future<Void> addTrafficAsync(String username, long traffic, EventLoopGroup group)
    {
        return group.submit(() -> {
            addTraffic(username, traffic);
            return null;
        });
    }

    /**
     * The cached instance is increased in place, and the flusher receives a copy so later
     * additions cannot change the snapshot it persists. Traffic is dropped when the user has no
     * active plan.
     */
    public void addTraffic(String username, long traffic)
    {
        UserTrafficPlan userTraffic = getActiveUserPlanSync(username);
        if (userTraffic != null)
        {
            userTraffic.addTraffic(traffic);
            mPlanFlusher.put(userTraffic.copy());
        }
    }

    /**
     * Takes no user locks and writes nothing back, so unflushed traffic held only in the cache is
     * discarded.
     */
    public void clearCache()
    {
        mAllUserTraffics.clear();
    }

    public void setUserFilerPath(String userFilerPath)
    {
        mUserFilerPath = userFilerPath;
    }

    /**
     * merge keeps an existing lock, so all callers for a username share one instance. The new
     * ReentrantLock built on every call is discarded when one already exists. Returns null if
     * locking throws, and unlock accepts that null.
     */
    private Lock lock(String username){
        Lock lock = mLocks.merge(username,new ReentrantLock(),(old,value)->{
            return old;
        });
        try
        {
            lock.lock();
            return lock;
        } catch (Exception e) {
            logger.getLogger().error("Error when locking {} lock",username,e);
            return null;
        }
    }

    /**
     * Failures such as releasing a lock not held by this thread are logged, not thrown.
     */
    private void unlock(String username, Lock lock) {
        if(lock != null)
        {
            try
            {
                lock.unlock();
            } catch (Exception e) {
                logger.getLogger().error("Error when unlocking {} lock",username,e);
            }
        }
    }


    /**
     * Stops the flusher without waiting for it and without writing cached traffic.
     */
    public void shutdownFlusher() {
        mPlanFlusher.shutdown();
    }

    public void shutdown() {
        shutdown(true);
    }

    /**
     * Order matters here. The flusher is drained first so its queued snapshots are written before
     * the final batch of cached counters, which therefore wins. The worker is drained next so
     * queued archive and file jobs finish before the maps are cleared and the repository may be
     * closed.
     */
    public void shutdown(boolean closeRepository) {
        mClosed = true;
        mPlanFlusher.shutdown();
        mPlanFlusher.awaitTermination();
        List<UserTrafficPlanUpdate> allPlans = new ArrayList<>();

        for(String username : mAllUserTraffics.keySet()) {
            logger.getLogger().debug("shuting down {}",username);
            // Taking each user's lock makes shutdown wait for any plan resolution already in
            // progress for that user.
            Lock lock = lock(username);
            UserTrafficPlan traffic = mAllUserTraffics.get(username);
            if(traffic == null) {
                logger.getLogger().debug("traffic for {} is null",username);
                unlock(username, lock);
                continue;
            }

            try {
                // If building this update throws, that user is simply left out of the final batch.
                allPlans.add(UserTrafficPlanUpdate.newBuilder(traffic.id, traffic.username)
                                                 .setTraffic(Long.valueOf(traffic.traffic)));
            } catch (Exception e) {

            } finally {
                unlock(username, lock);
            }
        }

        try {
            if(!allPlans.isEmpty())
                mRepository.updateUserTrafficPlan(allPlans.toArray(new UserTrafficPlanUpdate[0]));
        } catch (SQLException e) {
            logger.getLogger().error("Error when updating all plans in shutdown",e);
        }

        mWorker.shutdown();
        mWorker.awaitTermination();

        mAllUserTraffics.clear();
        mLocks.clear();
        mActiveClients.clear();

        if(closeRepository) {
            try
            {
                mRepository.close();
            } catch (Exception e) {
                logger.getLogger().error("Error when closing database in shutdown",e);
                }

        }

        INSTANCE = null;
    }

    /**
     * Index 0 edits the active plan, loading it when it is not cached. Only a positive period, a
     * non-empty expireDate and a positive trafficPerMonth are applied. It returns true only when
     * exactly one row is updated. A plan cached just for this call is removed afterwards, and a
     * missing plan throws. Any other index edits stored unarchived plans, and the result reports
     * whether an update was sent.
     */
    public boolean changePlan(String username, int index, int period, int trafficPerMonth, String expireDate) throws Exception {
        Lock lock = lock(username);
        UserTrafficPlan currentPlan = getCache(username);
        boolean loadedFromDb = false;
        boolean changed = false;
        try {
            if(index == 0) {
                if(currentPlan == null) {
                    currentPlan = getActiveUserPlanSync(username);
                    loadedFromDb = true;
                }

                if(currentPlan != null) {
                    UserTrafficPlanUpdate update = UserTrafficPlanUpdate
                            .newBuilder(currentPlan.id, currentPlan.username);
                    if(period > 0)
                    {
                        currentPlan.setPeriod(period);
                        update.setPeriod(period);
                    }

                    if(!Util.isEmpty(expireDate))
                    {
                        currentPlan.expireDate = expireDate;
                        update.setExpireDate(expireDate);
                    }

                    if(trafficPerMonth > 0) {
                        currentPlan.trafficPerMonth = trafficPerMonth;
                        update.setTrafficPerMonth(trafficPerMonth);
                    }

                    boolean success = mRepository.updateUserTrafficPlan(update) == 1;
                    if(loadedFromDb)
                        removeCache(username);
                    return success;
                } else {
                    throw new Exception("User "+username+" not found");
                }
            } else {
                // A positive index edits the first plan with that index, and -1 applies
                // trafficPerMonth to every plan. When an edited plan equals the cached one, the
                // cache gets the same values and its in-memory traffic is written along, so the
                // row keeps up with the counter.
                List<UserTrafficPlan> allPlans = mRepository.getUserPlans(username);
                List<UserTrafficPlanUpdate> updates = new ArrayList<>();

                if(allPlans != null) {
                    if(index != -1) {
                        for(UserTrafficPlan p : allPlans)
                        {
                            if (p.index == index)
                            {
                                UserTrafficPlanUpdate u = UserTrafficPlanUpdate.newBuilder(p.id, p.username);

                                if(period > 0)
                                {
                                    p.setPeriod(period);
                                    u.setPeriod(period);
                                    changed = true;
                                }
                                if(!Util.isEmpty(expireDate))
                                {
                                    p.expireDate = expireDate;
                                    u.setExpireDate(expireDate);
                                    changed = true;
                                }

                                if(trafficPerMonth > 0) {
                                    p.trafficPerMonth = trafficPerMonth;
                                    u.setTrafficPerMonth(trafficPerMonth);
                                    changed = true;
                                }

                                // A match with the cached plan marks the update as changed even
                                // when no field was given, so the current traffic is still saved.
                                if(Objects.equals(p, currentPlan)) {
                                    currentPlan.trafficPerMonth = p.trafficPerMonth;
                                    currentPlan.expireDate = p.expireDate;
                                    currentPlan.setPeriod(p.getPeriod());
                                    u.setTraffic(currentPlan.traffic);
                                    changed = true;
                                }

                                if(changed)
                                    updates.add(u);
                                break;
                            }
                        }

                    } else {
                        // With -1 and a trafficPerMonth of zero or less, nothing is updated and
                        // false is returned.
                        if(trafficPerMonth > 0) {
                            for (UserTrafficPlan p : allPlans)
                            {
                                UserTrafficPlanUpdate u = UserTrafficPlanUpdate.newBuilder(p.id, p.username)
                                          .setTrafficPerMonth(trafficPerMonth);
                                changed = true;

                                if(Objects.equals(p, currentPlan)) {
                                    currentPlan.trafficPerMonth = trafficPerMonth;
                                    u.setTraffic(currentPlan.traffic);
                                }
                                updates.add(u);
                            }
                        }
                    }
                }

                if(changed) {
                    mRepository.updateUserTrafficPlan(updates.toArray(new UserTrafficPlanUpdate[0]));
                }
                return changed;
            }
        }
        finally
        {
            unlock(username, lock);
        }
    }

    /**
     * The cached plan is dropped when it is the one being deleted, so it cannot be served
     * afterwards. Returns true when the repository reports at least one deleted row.
     */
    public boolean deletePlan(String username, int index) throws Exception
    {
        Lock lock = lock(username);
        UserTrafficPlan currentPlan = getCache(username);
        try
        {
            if(currentPlan != null && currentPlan.index == index) {
                removeCache(username);
            }
            return mRepository.deleteUserTrafficPlan(username, index) > 0;
        }
        finally
        {
            unlock(username, lock);
        }
    }

    /**
     * The cached plan is captured before it is removed, then put back into the loaded list in
     * place of its stored row. That way the archive carries the in-memory traffic. Returns false
     * when the plans cannot be loaded.
     */
    public boolean deleteUser(String username) throws Exception
    {
        Lock lock = lock(username);
        UserTrafficPlan currentPlan = getCache(username);
        try
        {
            if(currentPlan != null) {
                removeCache(username);
            }

            List<UserTrafficPlan> plans = getAllPlans(username,false);
            if (plans == null)
                return false;
            // When nothing was cached, currentPlan is null and no list entry is replaced.
            int index = plans.indexOf(currentPlan);
            if (index != -1) {
                plans.set(index, currentPlan);
            }

            return mRepository.archive(plans.toArray(new UserTrafficPlan[0]));
        }
        finally
        {
            unlock(username, lock);
        }
    }

    /**
     * A null or empty name (as judged by Util.isEmpty after trimming) lists every user with a
     * positive connection count as name:count, for example bob:2. Otherwise only that user is
     * reported, and an empty list means no user matched.
     */
    public List<String> onlineUsers(String username)
    {
        List<String> onlineUser = new ArrayList<>();
        if (username != null) username = username.trim();
        // Copying the map fixes the set of keys being walked. The counters are still the shared
        // AtomicIntegers, so each count is read live.
        Map<String, AtomicInteger> copy = new HashMap<>(mActiveClients);
        if(Util.isEmpty(username)) {
            copy.forEach(new BiConsumer<String, AtomicInteger>()
            {

                @Override
                public void accept(String key, AtomicInteger atomicInteger)
                {
                    if (atomicInteger != null)
                    {
                        int count = atomicInteger.get();
                        if (count > 0)
                        {
                            onlineUser.add(key + ":" + count);
                        }
                    }
                }
            });
        } else {
            AtomicInteger ai = copy.get(username);
            if(ai != null) {
                int count = ai.get();
                if(count > 0) {
                    onlineUser.add(username+":"+count);
                }
            }
        }
        return onlineUser;
    }
}
