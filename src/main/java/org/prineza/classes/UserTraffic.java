/*
 * Holds one user's used traffic and limit; synchronized methods guard traffic, and the limit check
 * multiplies maxTraffic by 1024³, e.g. 2 gives 2147483648.
 */
package org.prineza.classes;

import com.google.gson.annotations.Expose;

public class UserTraffic {
    @Expose
    public String username;
    @Expose
    public long traffic;
    public long maxTraffic;

    public synchronized boolean isLimitReached(){
        return traffic >= (maxTraffic * 1024 * 1024 * 1024);
    }

    public synchronized void addTraffic(long addTraffic){
        traffic = addTraffic + this.traffic;
    }

    public synchronized void setTraffic(long traffic) {
        this.traffic = traffic;
    }
}
