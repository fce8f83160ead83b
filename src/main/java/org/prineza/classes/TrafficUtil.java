/*
 * Singleton that keeps per-user traffic records in memory and saves them as pretty-printed JSON
 * files named after the user in a configured directory. findUserTraffic loads a record from disk
 * or builds a new one but does not cache it, so callers store it with putUserTraffic. addTraffic,
 * resetTraffic and isLimitReached act only on cached records. File writes run on one background
 * thread; flush saves a single user, and shutdown saves all users, waits for each write and clears
 * the singleton. Until setUserTrafficDirPath is given a non-empty path, loading and writing return
 * null.
 */
package org.prineza.classes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrafficUtil {
    private static final MyLog logger = new MyLog(TrafficUtil.class);
    private static TrafficUtil INSTANCE;
    private String userTrafficDirPath;

    /**
     * A single thread runs file writes one at a time in the order they are submitted, so two
     * writes of the same user's file never overlap.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * With the Expose filter only username and traffic reach the file; maxTraffic is restored from
     * the User on each load.
     */
    private final Gson mGson = new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();
    private final ConcurrentHashMap<String, UserTraffic> mAllUserTraffics = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<AddTrafficHelper> mAddTrafficHelpersQueue = new ConcurrentLinkedQueue<>();


    private TrafficUtil() {
    }

    /**
     * Synchronized so that concurrent first calls build one instance; after shutdown clears
     * INSTANCE, the next call builds a new one with an empty map.
     */
    public static synchronized TrafficUtil getInstance(){
        if (INSTANCE == null)
            INSTANCE = new TrafficUtil();
        return INSTANCE;
    }

    /**
     * Returns null for a user who is not cached. An over-limit user is removed before the write,
     * so later addTraffic calls for that name do nothing and isLimitReached reports true until a
     * record is stored again.
     */
    public CompletableFuture<Boolean> flush(String username){
        UserTraffic traffic = mAllUserTraffics.get(username);
        if (traffic != null) {
            if (traffic.isLimitReached())
                mAllUserTraffics.remove(username);
            return writeTrafficFile(traffic);
        }
        return null;
    }

    public CompletableFuture<Boolean> writeTrafficFile(UserTraffic userTraffic){
        // Returns null when no path is set or the directory does not exist, so callers must check
        // for null before waiting on the future.
        if (Util.isEmpty(userTrafficDirPath))
            return null;
        File userTrafficDir = new File(userTrafficDirPath);
        if (userTrafficDir.exists()){
            File userTrafficFile = new File(userTrafficDir, userTraffic.username + ".json");
            // The record is serialized when the task runs on the executor thread, so the file
            // holds the count at that moment, not at the time of this call.
            return CompletableFuture.supplyAsync(() -> {
                try (FileWriter writer = new FileWriter(userTrafficFile)) {
                    mGson.toJson(userTraffic, writer);
                    return true;
                } catch (IOException e) {
                    logger.getLogger().warn("Can not write " + userTraffic.username + ".json file in " + userTrafficDirPath + " directory", e);
                    return false;
                }
            }, mExecutorService);
        }
        return null;
    }

    public UserTraffic findUserTraffic(User user){
        return findUserTraffic(user, true);
    }

    public UserTraffic findUserTraffic(User user, boolean createIfNotExists){
        if (user == null)
            return null;
        // A cached record is returned as it is and keeps its own maxTraffic.
        if (mAllUserTraffics.containsKey(user.username))
            return mAllUserTraffics.get(user.username);

        if (Util.isEmpty(userTrafficDirPath))
            return null;

        File userTrafficDir = new File(userTrafficDirPath);
        // A missing directory is created together with any missing parents; if that fails, no
        // record is returned.
        if (!userTrafficDir.exists()){
            try {
                if (!userTrafficDir.mkdirs()) {
                    logger.getLogger().error("Can not create user traffic directory");
                    return null;
                }
            } catch (Exception e) {
                logger.getLogger().error("Can not create user traffic directory", e);
                return null;
            }
        }

        File userTrafficFile = new File(userTrafficDir, user.username + ".json");
        if (userTrafficFile.exists()){
            try (JsonReader reader = new JsonReader(new FileReader(userTrafficFile))){
                UserTraffic userTraffic = mGson.fromJson(reader, UserTraffic.class);
                if (userTraffic == null)
                    return null;
                // maxTraffic is not stored in the file, so it is set again from the User each time
                // a record is read.
                userTraffic.maxTraffic = user.maxTraffic;
                return userTraffic;
            } catch (IOException e) {
                logger.getLogger().warn("Can not read " + user.username + ".json file in " + userTrafficDirPath + " directory", e);
                return null;
            }
        } else {
            // The new record starts at zero and is neither written nor cached here; it is lost
            // unless the caller passes it to putUserTraffic.
            if (createIfNotExists) {
                UserTraffic newTraffic = new UserTraffic();
                newTraffic.maxTraffic = user.maxTraffic;
                newTraffic.traffic = 0L;
                newTraffic.username = user.username;
                return newTraffic;
            }
        }
        return null;
    }

    public void setUserTrafficDirPath(String userTrafficDirPath) {
        this.userTrafficDirPath = userTrafficDirPath;
    }

    public void putUserTraffic(String username, UserTraffic traffic){
        // putIfAbsent keeps the first record stored for a name, so a second record for the same
        // user never replaces a count already in use.
        mAllUserTraffics.putIfAbsent(username, traffic);
    }

    public void resetTraffic(String username){
        UserTraffic userTraffic = mAllUserTraffics.get(username);
        if (userTraffic != null){
            userTraffic.setTraffic(0);
        }
    }

    public boolean isLimitReached(String username){
        UserTraffic userTraffic = mAllUserTraffics.get(username);
        if (userTraffic != null)
            return userTraffic.isLimitReached();
        // A user without a cached record counts as over the limit.
        return true;
    }

    public void addTraffic(String username, long traffic){
        UserTraffic userTraffic = mAllUserTraffics.get(username);
        // Traffic for a user without a cached record is dropped.
        if (userTraffic != null) {
            AddTrafficHelper helper = new AddTrafficHelper(userTraffic, traffic);
            mAddTrafficHelpersQueue.add(helper);
            sumTraffics();
        }
    }

    /**
     * Each call drains one helper from the head, which may be one queued by another thread; one
     * poll per add keeps the queue from growing, and the synchronized UserTraffic.addTraffic
     * applies the amount.
     */
    private void sumTraffics(){
        AddTrafficHelper helper = mAddTrafficHelpersQueue.poll();
        if (helper != null){
            helper.userTraffic.addTraffic(helper.traffic);
        }
    }

    private static class AddTrafficHelper {
        UserTraffic userTraffic;
        long traffic;

        public AddTrafficHelper(UserTraffic userTraffic, long traffic) {
            this.userTraffic = userTraffic;
            this.traffic = traffic;
        }
    }

    public void shutdown(){
        // Waits for each write in turn and ignores failures and null futures, so one bad file does
        // not stop the others from being saved.
        for (UserTraffic traffic : mAllUserTraffics.values()){
            try {
                CompletableFuture<Boolean> f = writeTrafficFile(traffic);
                if (f != null)
                    f.get();
            } catch (Exception ignore){
            }
        }
        mAllUserTraffics.clear();
        mExecutorService.shutdown();
        INSTANCE = null;
    }

}
