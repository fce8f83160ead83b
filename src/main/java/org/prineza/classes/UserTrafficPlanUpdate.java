/*
 * Carries a partial change to a plan identified by id and username. newBuilder fixes those two
 * values, and chained setters fill in only the fields that should change. The boxed types leave
 * unset fields null, so a reader can tell "not given" apart from zero.
 */
package org.prineza.classes;

public class UserTrafficPlanUpdate {
    /**
     * id and username are final and set only through newBuilder; every other field may stay null.
     */
    private final String id;
    private Integer index;
    private final String username;
    private Long traffic;
    private Integer trafficPerMonth;
    private Integer period;
    private String expireDate;

    private UserTrafficPlanUpdate(String id, String username) {
        this.id = id;
        this.username = username;
    }

    public static UserTrafficPlanUpdate newBuilder(String id, String username){
        return new UserTrafficPlanUpdate(id, username);
    }

    public Long getTraffic() {
        return traffic;
    }

    public UserTrafficPlanUpdate setTraffic(Long traffic) {
        this.traffic = traffic;
        return this;
    }

    public Integer getTrafficPerMonth() {
        return trafficPerMonth;
    }

    public UserTrafficPlanUpdate setTrafficPerMonth(Integer trafficPerMonth) {
        this.trafficPerMonth = trafficPerMonth;
        return this;
    }

    public Integer getPeriod() {
        return period;
    }

    public UserTrafficPlanUpdate setPeriod(Integer period) {
        this.period = period;
        return this;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public UserTrafficPlanUpdate setExpireDate(String expireDate) {
        this.expireDate = expireDate;
        return this;
    }


    /**
     * Like the other setters, this returns the same instance so calls can be chained after
     * newBuilder.
     */
    public UserTrafficPlanUpdate setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public String getId() {
        return id;
    }

    public Integer getIndex() {
        return index;
    }

    public String getUsername() {
        return username;
    }

}
