/*
 * Holds a user's name, expire date and traffic limits, and tells whether the expire date has
 * passed. Equality depends only on the username.
 */
package org.prineza.classes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class User {

    public String username;
    public String expireDate;
    public int maxTraffic;
    public int trafficPerMonth;

    /**
     * Defaults maxTraffic to -1, and trafficPerMonth to 30 through the next constructor.
     */
    public User(String username, String expireDate) {
        this(username,expireDate,-1);
    }

    public User(String username, String expireDate, int maxTraffic) {
        this(username,expireDate,30,maxTraffic);
    }

    public User(String username, String expireDate, int trafficPerMonth, int maxTraffic) {
        this.username = username;
        this.expireDate = expireDate;
        this.maxTraffic = maxTraffic;
        this.trafficPerMonth = trafficPerMonth;
    }

    /**
     * The literal "noexpire" never expires. Any other value is parsed as yyyy-MM-dd, and the user
     * stays valid through 23:59:59 of that day on an Iran-zone calendar. An unparseable date
     * counts as expired.
     */
    public boolean isExpired() {
        if("noexpire".equals(expireDate))
            return false;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Iran"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date expire = dateFormat.parse(expireDate);
            Calendar expireCalendar = Calendar.getInstance(TimeZone.getTimeZone("Iran"));
            expireCalendar.setTime(expire);
            expireCalendar.set(Calendar.HOUR_OF_DAY, 23);
            expireCalendar.set(Calendar.MINUTE, 59);
            expireCalendar.set(Calendar.SECOND, 59);
            if(calendar.after(expireCalendar))
                return true;
            return false;
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Two users with the same username are equal whatever their dates and limits, and hashCode
     * matches that rule.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return Objects.equals(username, user.username);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(username);
    }
}
