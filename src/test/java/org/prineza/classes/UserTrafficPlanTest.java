/*
 * Checks UserTrafficPlan's traffic limit, equal to trafficPerMonth GB × period, and its date
 * handling: whether the expire date has passed, the start date derived from it, and unparsable
 * dates.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class UserTrafficPlanTest {
    private static final long GB = 1024L * 1024L * 1024L;
    private static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");

    @Test
    void limitIsTrafficPerMonthTimesPeriod() {
        // The limit is 1 GB × period 1, so GB − 1 bytes are still valid, and one more byte reaches
        // the limit and makes the plan invalid.
        UserTrafficPlan plan = new UserTrafficPlan("p", "alice", GB - 1, 1, 1, "2099-01-01");
        assertTrue(plan.isValid());
        plan.addTraffic(1);
        assertTrue(plan.isLimitReached());
        assertFalse(plan.isValid());
        // Raising the period to 2 doubles the limit to 2 GB, so 1 GB is again below it.
        plan.setPeriod(2);
        assertFalse(plan.isLimitReached());

        // A negative trafficPerMonth means no limit, even at 1000 GB.
        plan.trafficPerMonth = -1;
        plan.traffic = 1000 * GB;
        assertFalse(plan.isLimitReached());
    }

    @Test
    void expireAndStartDates() {
        UserTrafficPlan plan = new UserTrafficPlan("p", "alice", 0L, 30, 2, "2020-01-01");
        assertTrue(plan.isExpireDatePassed());
        assertFalse(plan.isValid());

        plan.expireDate = LocalDate.now(TEHRAN).toString();
        assertFalse(plan.isExpireDatePassed());

        plan.expireDate = "2099-03-01";
        // The start is period × 30 days before expiry: 2099-03-01 minus 60 days is 2098-12-31.
        assertEquals(LocalDate.of(2098, 12, 31).atStartOfDay(TEHRAN), plan.getStartDate());

        plan.expireDate = "noexpire";
        assertFalse(plan.isExpireDatePassed());
        // With "noexpire" the start is one year before today's start of day.
        assertEquals(LocalDate.now().atStartOfDay(TEHRAN).minusYears(1), plan.getStartDate());

        plan.expireDate = "31/12/2099";
        // A date not in ISO form gives a null expire date, yet the plan still counts as valid.
        assertNull(plan.getExpireDate());
        assertTrue(plan.isValid());
    }
}
