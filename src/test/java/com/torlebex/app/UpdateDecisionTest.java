/*
 * Plain JUnit tests, without Robolectric, of UpdateDecision's pure functions: parsing the version
 * answer and its notify block, choosing whether to notify about a version, and timing idle
 * reminders along with the id each reminder gets.
 */
package com.torlebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateDecisionTest {

    private static final long DAY = 86_400_000L;

    @Test
    public void parseReadsVersionAndRejectsMissingOrZeroCode() {
        UpdateDecision.ServerVer v =
            UpdateDecision.parse("{\"versionCode\": 7, \"versionName\": \"2.0\", \"apk\": \"a.apk\"}");
        assertEquals(7, v.versionCode);
        assertEquals("2.0", v.versionName);
        assertEquals("a.apk", v.apk);
        assertThrows(IllegalArgumentException.class, () -> UpdateDecision.parse(""));
        assertThrows(IllegalArgumentException.class, () -> UpdateDecision.parse("{\"versionName\":\"2.0\"}"));
        assertThrows(IllegalArgumentException.class, () -> UpdateDecision.parse("{\"versionCode\":0}"));
    }

    @Test
    public void shouldNotifyOnlyForNewerVersionNotYetNotified() {
        UpdateDecision.ServerVer v = new UpdateDecision.ServerVer(5, "x", "a.apk");
        // Notifies only when the server's code is above both the installed code and the last
        // notified one: 5 > 4 and 5 > 0.
        assertTrue(UpdateDecision.shouldNotify(4, v, 0));
        assertFalse(UpdateDecision.shouldNotify(5, v, 0));
        assertFalse(UpdateDecision.shouldNotify(4, v, 5));
    }

    @Test
    public void parseEventNeedsNotifyBlockWithIdAndTitle() {
        assertNull(UpdateDecision.parseEvent("{\"versionCode\":1,\"id\":\"a\",\"title\":\"b\"}"));
        assertNull(UpdateDecision.parseEvent("{\"notify\":{\"title\":\"b\"}}"));
        assertNull(UpdateDecision.parseEvent("{\"notify\":{\"id\":\"a\"}}"));
        UpdateDecision.ServerEvent e = UpdateDecision.parseEvent("{\"notify\":{\"id\":\"a\",\"title\":\"b\"}}");
        assertEquals("a", e.id);
        assertEquals("b", e.title);
        // A missing text becomes "", not null.
        assertEquals("", e.text);
    }

    @Test
    public void remindAnchorsOnLastActivityElseFirstSeenAtWholeDays() {
        long now = 100 * DAY;
        // Exactly 3 days since last activity is enough.
        assertTrue(UpdateDecision.shouldRemind(now - 3 * DAY, 0, now, 3));
        // One millisecond short of 3 days means no reminder, even though first seen is 9 days
        // back: a nonzero last activity is used on its own.
        assertFalse(UpdateDecision.shouldRemind(now - 3 * DAY + 1, now - 9 * DAY, now, 3));
        // A zero last activity falls back to first seen; when both are zero there is never a
        // reminder.
        assertTrue(UpdateDecision.shouldRemind(0, now - 3 * DAY, now, 3));
        assertFalse(UpdateDecision.shouldRemind(0, 0, now, 3));
        // The id counts whole days: 2×DAY−1 ms gives 1 and 2×DAY gives 2.
        assertEquals("idle-1", UpdateDecision.idleEventId(2 * DAY - 1));
        assertEquals("idle-2", UpdateDecision.idleEventId(2 * DAY));
    }
}
