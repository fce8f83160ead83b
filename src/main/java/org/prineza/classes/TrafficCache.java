/*
 * Keeps a running traffic total that addTraffic increases atomically across threads.
 */
package org.prineza.classes;

import java.util.concurrent.atomic.AtomicLong;

public class TrafficCache {
    private String username;
    private AtomicLong traffic = new AtomicLong();

    public void addTraffic(long traffic){
        this.traffic.addAndGet(traffic);
    }
}
