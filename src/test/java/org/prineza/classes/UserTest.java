/*
 * Checks User.isExpired on several date strings. A past date counts as expired, while today in the
 * Iran zone and a future date do not, and "noexpire" never expires. A string that is not a date
 * counts as expired.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class UserTest {

    @Test
    void expiresAfterTheEndOfItsDate() {
        assertTrue(new User("alice", "2020-01-01").isExpired());
        // Today's date is not yet expired, so expiry happens only after the day itself ends.
        assertFalse(new User("alice", LocalDate.now(ZoneId.of("Iran")).toString()).isExpired());
        assertFalse(new User("alice", "2099-01-01").isExpired());
        assertFalse(new User("alice", "noexpire").isExpired());
        assertTrue(new User("alice", "someday").isExpired());
    }
}
