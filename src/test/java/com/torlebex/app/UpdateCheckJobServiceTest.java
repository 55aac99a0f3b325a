/*
 * Runs the real update-check job against a local JDK HTTP server whose status and body each test
 * sets. Every run dismisses earlier notifications, runs the job until it finishes, and returns
 * what it posted. The tests cover the new-version notification, server events deduplicated by id,
 * the idle reminder, notifications turned off, and malformed or failed answers.
 */
package com.torlebex.app;

import static com.torlebex.app.Launch.bridge;
import static com.torlebex.app.Launch.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckJobServiceTest {

    private static final long DAY = 86_400_000L;
    /**
     * versionCode 2 is above the app's own 1, so this answer counts as a newer version.
     */
    private static final String NEWER = "{\"versionCode\":2,\"versionName\":\"1.1\",\"apk\":\"app.apk\"}";

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them.
     */
    private volatile int status = 200;
    private volatile String answer = "";
    private MainActivity a;
    private NotificationManager nm;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/version", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // For an empty answer, a length of 0 makes this server send a chunked body, which the
            // close ends with no bytes.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The trailing slash is removed when the address is stored, as MainActivityTest expects.
        bridge(a, "setSyncServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the daily job on this answer; returns what it posted, earlier ones dismissed. */
    private List<Notification> run(String body) throws Exception {
        answer = body;
        // Clearing first makes the returned list hold only what this run posted.
        nm.cancelAll();
        runJob(a);
        return shadowOf(nm).getAllNotifications();
    }

    private static List<String> texts(List<Notification> posted) {
        List<String> out = new ArrayList<>();
        // String.valueOf yields "null" for a notification without text, rather than throwing.
        for (Notification n : posted) out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return out;
    }

    private static boolean hasVersion(List<Notification> posted) {
        for (Notification n : posted) {
            // A version notification is recognised by the extra on its tap intent, not by its
            // text.
            if (shadowOf(n.contentIntent).getSavedIntent().hasExtra(MainActivity.EXTRA_OPEN_UPD)) return true;
        }
        return false;
    }

    @Test
    public void newerVersionIsNotifiedOnceAndOpensTheUpdate() throws Exception {
        List<Notification> posted = run(NEWER);
        assertEquals(1, posted.size());
        assertTrue(texts(posted).get(0).contains("1.1"));
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_OPEN_UPD, false));

        // The same answer a second time posts nothing, because this version has already been
        // notified.
        assertEquals(0, run(NEWER).size());
    }

    @Test
    public void serverEventIsPostedOncePerId() throws Exception {
        // versionCode 1 equals the app's, so only the event can be posted; a new id, "e2", is
        // posted again.
        String event = "{\"versionCode\":1,\"notify\":{\"id\":\"e1\",\"title\":\"T\",\"text\":\"first\"}}";
        assertEquals(List.of("first"), texts(run(event)));
        assertEquals(0, run(event).size());
        assertEquals(List.of("second"), texts(run(event.replace("e1", "e2").replace("first", "second"))));
    }

    @Test
    public void idleReminderAfterThreeDaysOncePerDay() throws Exception {
        // With no activity reported, no reminder is due.
        assertEquals(0, run("").size());

        long now = System.currentTimeMillis();
        // Last activity was 3 days ago, which meets the threshold; a second run on the same day
        // posts nothing more.
        bridge(a, "reportActivity", now - 3 * DAY, now - 10 * DAY);
        List<Notification> posted = run("");
        assertEquals(1, posted.size());
        assertEquals("reminders", posted.get(0).getChannelId());
        assertEquals(0, run("").size());
    }

    @Test
    public void nothingPostedOrRecordedWhenNotificationsAreOff() throws Exception {
        shadowOf(nm).setNotificationsEnabled(false);
        long now = System.currentTimeMillis();
        bridge(a, "reportActivity", now - 5 * DAY, now - 5 * DAY);
        // The answer carries both a newer version and an event, and activity was 5 days ago, yet
        // nothing is posted.
        assertEquals(0, run("{\"versionCode\":2,\"notify\":{\"id\":\"e1\",\"title\":\"T\"}}").size());
        // Only the three keys the bridge wrote remain, so the job recorded nothing it might
        // otherwise have treated as already notified.
        assertEquals(Set.of(UpdateCheckJobService.PREF_SERVER, UpdateCheckJobService.PREF_LAST_ACTIVITY,
                UpdateCheckJobService.PREF_FIRST_SEEN),
            a.getSharedPreferences(UpdateCheckJobService.PREFS, Context.MODE_PRIVATE).getAll().keySet());
    }

    @Test
    public void badAnswersPostNoVersionAndTheJobStillFinishes() throws Exception {
        assertFalse(hasVersion(run("{\"versionName\":\"1.1\"}")));
        // A valid answer padded with 4096 extra characters must also yield no version
        // notification.
        assertFalse(hasVersion(run(NEWER.replace("}", ",\"pad\":\"" + "x".repeat(4096) + "\"}"))));
        status = 300;
        assertFalse(hasVersion(run(NEWER)));
        // With the server gone the request fails, yet runJob still requires the job to finish
        // within 30 s.
        server.stop(0);
        assertFalse(hasVersion(run(NEWER)));
    }
}
