/*
 * Tests MainActivity under Robolectric, starting with a freshly set-up activity in each test. The
 * page bridge is called through Launch.bridge, then the test checks what landed in the preference
 * file the job service reads, which permissions were requested, which intents were started, and
 * which scripts the WebView evaluated. The tests cover startup and job scheduling, storing the
 * server address and activity times, the notification and microphone permission flows, link
 * handling, opening from an update notification, and Back.
 */
package com.torlebex.app;

import static com.torlebex.app.Launch.bridge;
import static com.torlebex.app.Launch.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact script the activity is expected to evaluate when opened from an update
     * notification.
     */
    private static final String CHECK = "if(window.checkAppUpdate)checkAppUpdate(true);";
    /**
     * The exact script expected on every resume, and the last one evaluated after a page finishes
     * without a pending check.
     */
    private static final String REFRESH = "window.dpUpdNoteRefresh&&window.dpUpdNoteRefresh()";
    private static final String PAGE = "file:///android_asset/www/index.html";

    /**
     * Kept so that tests can deliver a new intent to the already-running activity.
     */
    private ActivityController<MainActivity> app;
    private MainActivity a;
    private SharedPreferences prefs;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        // This is the same preference file the job service reads, so what the bridge writes here
        // is what the job sees.
        prefs = a.getSharedPreferences(UpdateCheckJobService.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsPageWithBridgeAndSchedulesOneDailyCheck() {
        WebView web = web(a);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidBridge"));

        JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = js.getPendingJob(UpdateCheckJobService.JOB_ID);
        assertEquals(UpdateCheckJobService.class.getName(), job.getService().getClassName());
        // 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
        assertEquals(24L * 60 * 60 * 1000, job.getIntervalMillis());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());

        // A second start leaves the scheduled job as it is.
        Robolectric.buildActivity(MainActivity.class).setup();
        // A rescheduled job would be a new JobInfo, so assertSame proves that the second start did
        // not replace the first start's schedule.
        assertEquals(List.of(job), js.getAllPendingJobs());
        assertSame(job, js.getPendingJob(UpdateCheckJobService.JOB_ID));
    }

    @Test
    public void setSyncServerStoresTrimmedAddressAndKeepsItOnBlank() throws Exception {
        bridge(a, "setSyncServer", "  http://127.0.0.1:8080// ");
        assertEquals("http://127.0.0.1:8080", prefs.getString(UpdateCheckJobService.PREF_SERVER, null));
        // An empty value, and " / ", which trims down to nothing, must both leave the stored
        // address unchanged.
        bridge(a, "setSyncServer", "");
        bridge(a, "setSyncServer", " / ");
        assertEquals("http://127.0.0.1:8080", prefs.getString(UpdateCheckJobService.PREF_SERVER, null));
    }

    @Test
    public void reportActivityStoresBothAndNegativeAsZero() throws Exception {
        // The arguments are last activity, then first seen; the -9 defaults below tell a missing
        // key apart from a stored 0.
        bridge(a, "reportActivity", 5000L, -1L);
        assertEquals(5000L, prefs.getLong(UpdateCheckJobService.PREF_LAST_ACTIVITY, -9));
        assertEquals(0L, prefs.getLong(UpdateCheckJobService.PREF_FIRST_SEEN, -9));
    }

    @Test
    public void appVersionCodeIsTheManifestsVersionCode() throws Exception {
        // Returned as a string, matching the versionCode 1 that the test build's manifest is
        // expected to carry.
        assertEquals("1", bridge(a, "appVersionCode"));
    }

    @Test
    public void updateNotifyAsksOnceThenSendsToSettings() throws Exception {
        // "ask" is the answer before any request has been made.
        assertEquals("ask", bridge(a, "updateNotifyState"));
        bridge(a, "askUpdateNotify");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Refused for good: no rationale may be shown any more.
        assertEquals("off", bridge(a, "updateNotifyState"));
        // Once the state is "off", asking again opens the app's notification settings instead of
        // requesting the permission.
        bridge(a, "askUpdateNotify");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Granting from outside is enough to give "on", whatever was asked before.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("on", bridge(a, "updateNotifyState"));
    }

    @Test
    public void microphoneIsAskedForAndGivenToThePageOnlyWhenGranted() throws Exception {
        bridge(a, "askMic");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Opens the app's details screen, addressed by a package: URI, instead of a notification
        // screen.
        bridge(a, "openMicSettings");
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", a.getPackageName(), null), settings.getData());

        // The page's request is refused while RECORD_AUDIO is not granted, and allowed once it is.
        assertEquals("denied", audioRequest());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("granted", audioRequest());
    }

    /** The page asks for the microphone; returns what the app answered. */
    private String audioRequest() {
        // A one-element array lets the anonymous request record the answer; it stays null unless
        // the activity answers during the call.
        String[] answer = {null};
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(PAGE); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer[0] = "granted"; }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void webLinksOpenOutsideAndPageLinksStay() {
        WebView web = web(a);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the WebView does not load the link; the activity hands it to
        // another app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/app/app.apk"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/app/app.apk", view.getDataString());
        // The app's own asset page loads in place, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, PAGE));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void openedFromUpdateNotificationChecksVersionOnce() {
        ActivityController<MainActivity> tapped = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra(MainActivity.EXTRA_OPEN_UPD, true)).setup();
        WebView web = web(tapped.get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The check runs only once the page has finished loading, when the page's functions exist.
        client.onPageFinished(web, PAGE);
        assertEquals(CHECK, shadowOf(web).getLastEvaluatedJavascript());
        // Resume evaluates REFRESH, so if the second finish left REFRESH as the last script, the
        // check was not run again.
        tapped.pause().resume();
        client.onPageFinished(web, PAGE);
        assertEquals(REFRESH, shadowOf(web).getLastEvaluatedJavascript());

        // Already running with the page loaded, the activity runs the check at once, without
        // waiting for a page finish.
        app.newIntent(new Intent().putExtra(MainActivity.EXTRA_OPEN_UPD, true));
        assertEquals(CHECK, shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void resumeRefreshesToggleAndBackGoesBackInPage() {
        WebView web = web(a);
        // setup() includes a resume, so REFRESH has already run before anything else happens.
        assertEquals(REFRESH, shadowOf(web).getLastEvaluatedJavascript());
        a.onBackPressed();
        // The shadow reports that the WebView cannot go back by default, so Back must not call
        // goBack then.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
