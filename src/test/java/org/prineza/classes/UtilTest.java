/*
 * Checks that Util.extractUsername takes the base64 value of the u query parameter, also when it
 * follows other parameters, and returns null when u is absent or its value is not base64.
 */
package org.prineza.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void extractsTheBase64UsernameOfTheQuery() {
        assertEquals("alice", Util.extractUsername("/ws?u=YWxpY2U="));
        assertEquals("dave", Util.extractUsername("/ws?ed=2048&u=ZGF2ZQ=="));
        assertEquals("alice", Util.extractUsername("/ws?u=YWxpY2UK"));
        assertNull(Util.extractUsername("/ws"));
        assertNull(Util.extractUsername("/ws?name=alice"));
        // The asterisks are outside the base64 alphabet, so no username is returned.
        assertNull(Util.extractUsername("/ws?u=*alice*"));
    }
}
