/*
 * Holds one plan in memory while its traffic updates are merged. addTraffic copies the newer
 * plan's fields and adds the traffic growth to a cache, and shouldFlush tells PlanFlusher when
 * that cache or the plan's validity calls for a database write.
 */
package org.prineza.classes;

import java.util.Objects;

public class FlusherObject {
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, which still fits in int arithmetic.
     */
    public static final long MAX_TRAFFIC_CACHE=50*1024*1024;
    private final UserTrafficPlan plan;
    private long trafficCache;
    private long lastModify;

    public FlusherObject(UserTrafficPlan plan) {
        this.plan = plan;
    }

    public UserTrafficPlan getPlan() {
        return plan;
    }

    public void addTraffic(UserTrafficPlan newPlan){
        // Updates for a different plan id are ignored, so the cache only ever counts one plan.
        if (!Objects.equals(newPlan.id, plan.id)){
            return;
        }

        // Traffic values are absolute totals: stored 100 and new 130 add 30 to the cache, while a
        // lower new total makes diff negative and shrinks it.
        long diff=newPlan.traffic-plan.traffic;
        plan.traffic=newPlan.traffic;
        if (newPlan.trafficPerMonth!=plan.trafficPerMonth){
            plan.trafficPerMonth=newPlan.trafficPerMonth;
        }
        if (!Objects.equals(plan.expireDate, newPlan.expireDate)){
            plan.expireDate= newPlan.expireDate;
        }
        if (plan.getPeriod()!= newPlan.getPeriod()){
            plan.setPeriod(newPlan.getPeriod());
        }
        this.trafficCache+=diff;
        lastModify=System.currentTimeMillis();
    }

    public boolean shouldFlush(){
        // An invalid plan is flushed at once, whatever the cached amount.
        return trafficCache>=MAX_TRAFFIC_CACHE|| !plan.isValid();
    }

    public long getTrafficCache(){
        return this.trafficCache;
    }

    public long getLastModify() {
        return lastModify;
    }
}
