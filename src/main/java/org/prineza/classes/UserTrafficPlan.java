/*
 * Holds one user's traffic quota and validity window and answers whether the plan is still usable.
 * Traffic grows through addTraffic or is replaced through setTraffic, and isValid combines the
 * byte-limit check with the expiry check. Both date getters derive their times from the expireDate
 * string in the Asia/Tehran zone. Fields marked with Expose are the ones Gson includes when it is
 * set to honor that annotation. The traffic accessors and the limit checks synchronize on the
 * instance, so a count update and a check do not interleave.
 */
package org.prineza.classes;

import com.google.gson.annotations.Expose;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import javax.annotation.Nullable;

public class UserTrafficPlan {
    private static final MyLog logger = new MyLog(UserTrafficPlan.class);

    @Expose
    public String id;
    @Expose
    public int index;
    @Expose
    public String username;
    @Expose
    public long traffic; // per bytes
    @Expose
    public int trafficPerMonth; // per gb
    @Expose
    private int period; // per month
    @Expose
    public String expireDate; // yyyy-mm-dd format
    @Expose
    public boolean archive; // for manually archive

    public UserTrafficPlan() {
    }

    public UserTrafficPlan(String id, String username, long traffic, int trafficPerMonth, int period, String expireDate) {
        this.id = id;
        this.username = username;
        this.traffic = traffic;
        this.trafficPerMonth = trafficPerMonth;
        this.period = period;
        this.expireDate = expireDate;
    }

    /**
     * Total allowance in bytes is period months times gigabytes per month times 1024³; for
     * example, period 3 and trafficPerMonth 10 give 30 × 1073741824 = 32212254720. This reads the
     * period field directly rather than getPeriod(), so a stored 0 yields 0 here.
     */
    public long getMaxTraffic(){
        return period * trafficPerMonth * 1024L * 1024L * 1024L;
    }

    public synchronized boolean isLimitReached(){
        // A trafficPerMonth of -1 marks an unlimited plan, which is never reported as over its
        // limit.
        if (trafficPerMonth == -1) return false;

        return traffic >= getMaxTraffic();
    }

    public synchronized boolean isValid(){
        // A plan is valid only while it is under its byte allowance and not past its expiry; a
        // null or unparseable expireDate counts as not expired.
        return !isLimitReached() && !isExpireDatePassed();
    }

    public boolean isExpireDatePassed(){
        ZonedDateTime exd = getExpireDate();
        if (exd == null) return false;

        ZoneId zoneId = ZoneId.of("Asia/Tehran");
        ZonedDateTime now = ZonedDateTime.now(zoneId);

        return exd.isBefore(now);
    }


    public synchronized void addTraffic(long addTraffic){
        this.traffic = addTraffic + this.traffic;
    }

    public synchronized void setTraffic(long traffic){
        this.traffic = traffic;
    }

    @Nullable
    public ZonedDateTime getExpireDate() {
        if (expireDate == null) return null;
        // The "noexpire" sentinel always resolves to a moment after now, so isExpireDatePassed
        // stays false for such plans.
        if (Objects.equals("noexpire", expireDate)) // expire date 1 year farther
            return LocalDate.now().atStartOfDay(ZoneId.of("Asia/Tehran")).plusYears(1);
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate ldt = LocalDate.parse(expireDate, formatter);
            // The plan stays live through the last moment of its expiry day in the Tehran zone:
            // 23:59:59 plus 999 nanoseconds.
            LocalTime time = LocalTime.of(23, 59, 59, 999);
            return ZonedDateTime.of(ldt, time, ZoneId.of("Asia/Tehran"));
        }catch (DateTimeParseException e){
            logger.getLogger().error("can not pars {} date for user {}", expireDate, username, e);
            // A parse failure is logged and treated like a missing date, so callers get null.
            return null;
        }
    }

    @Nullable
    public ZonedDateTime getStartDate() {
        if (expireDate == null) return null;
        if (Objects.equals("noexpire", expireDate)) // start date 1 year ago
            return LocalDate.now().atStartOfDay(ZoneId.of("Asia/Tehran")).minusYears(1);
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate ldt = LocalDate.parse(expireDate, formatter);
            // The start is the expiry day's midnight minus 30 days per period month; with period 2
            // that is 60 days earlier. getPeriod() turns a stored 0 into 1 before the subtraction.
            return ldt.atStartOfDay(ZoneId.of("Asia/Tehran")).minusDays(getPeriod() * 30L);
        }catch (DateTimeParseException e){
            logger.getLogger().error("can not pars {} date for user {}", expireDate, username, e);
            return null;
        }
    }
    public void calculateExpireDateFromNow() {
        LocalDate now = LocalDate.now(ZoneId.of("Asia/Tehran"));
        // Sets expiry to today in the Tehran zone plus 30 days per period month, written in the
        // same yyyy-MM-dd form that the getters parse.
        this.expireDate = now.plusDays(getPeriod() * 30L).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    public int getPeriod() {
        // A stored 0, as left by the no-argument constructor, is replaced with 1 and saved, so
        // later direct reads of the field also see 1.
        if (period == 0)
            this.period = 1;
        return this.period;
    }

    public void setPeriod(int period) {
        if (period == 0)
            period = 1;
        this.period = period;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserTrafficPlan that = (UserTrafficPlan) o;
        // Two plans are equal when their ids match, whatever their traffic or dates, so hashed
        // collections treat different states of the same id as one entry.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "UserTrafficPlan{" +
                "id='" + id + '\'' +
                ", index=" + index +
                ", username='" + username + '\'' +
                ", traffic=" + traffic +
                ", trafficPerMonth=" + trafficPerMonth +
                ", period=" + period +
                ", expireDate='" + expireDate + '\'' +
                ", archive=" + archive +
                '}';
    }

    public UserTrafficPlan copy() {
        UserTrafficPlan copy = new UserTrafficPlan(id, username, traffic, trafficPerMonth, period, expireDate);
        // index is not a constructor parameter, so it is set on the copy separately.
        copy.index = index;
        return copy;
    }
}
