/*
 * Runs the whole app once under Robolectric and prints what a user would see. It starts
 * MainActivity and hands it the update server address through the page bridge, the same way the
 * page would. It then prints the loaded page and the pending job, runs that job once, and prints
 * each notification it posted. If a notification opens the update, its intent is delivered to the
 * running activity, and the script the page then evaluated is printed. The other test classes
 * import the static helpers here.
 */
package com.torlebex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app under Robolectric, its host here: does the host's part and prints what the app shows.
 * Surefire's default includes leave it out; {@code mvn -q test -Dtest=Launch -Dserver=URL} runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = app.get();
        // The property is null without -Dserver, and it is then passed as the single argument.
        bridge(a, "setSyncServer", System.getProperty("server"));
        System.out.println("Page: " + shadowOf(web(a)).getLastLoadedUrl());
        // Prints null when no job is scheduled under the service's id.
        System.out.println("Pending job: " + pendingJob(a));

        runJob(a);
        Intent openUpd = null;
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // The saved intent is what tapping the notification would deliver; if several carry
            // the extra, the last one listed is kept.
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (i.hasExtra(MainActivity.EXTRA_OPEN_UPD)) openUpd = i;
        }
        if (openUpd != null) {
            // Delivers the intent to the activity that is already running, as a tap does while the
            // app is open.
            app.newIntent(openUpd);
            System.out.println("Version notification tapped, page runs: "
                + shadowOf(web(a)).getLastEvaluatedJavascript());
        }
    }

    static WebView web(Activity a) {
        // Expects the WebView to be the only view the activity put in its content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's bridge {@code AndroidBridge} as the page's script does. */
    static Object bridge(Activity a, String method, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
        // Only public methods marked @JavascriptInterface count, since these are the only ones a
        // page script can reach; the first with a matching name is invoked, whatever its parameter
        // types.
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m.invoke(b, args);
            }
        }
        // Reached when the name matches no exposed method, including one that exists but lacks the
        // annotation.
        throw new NoSuchMethodException(method);
    }

    static JobInfo pendingJob(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Null when nothing is scheduled under that id.
        return js.getPendingJob(UpdateCheckJobService.JOB_ID);
    }

    /** Runs the service that the pending job names once, as JobScheduler would, until it finishes. */
    static void runJob(Context c) throws Exception {
        JobInfo job = pendingJob(c);
        // The service is created but never bound, so only onStartJob and jobFinished drive it.
        JobService service = Robolectric.buildService(
            Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // Only the job's id, extras, clip data and grant flags are copied; the remaining arguments
        // carry no trigger or network information.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
            job.getTransientExtras(), job.getClipData(), job.getClipGrantFlags(),
            false, false, false, null, null, null);
        // False means the work was done synchronously, so there is nothing to wait for.
        if (!service.onStartJob(params)) return;
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 20 ms until the service calls jobFinished, and fails if that has not
        // happened 30 s after start.
        while (!shadowOf(service).getIsJobFinished()) {
            assertTrue("job still running after 30 s", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
