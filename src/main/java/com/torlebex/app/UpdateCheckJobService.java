/*
 * Runs as a periodic background job that fetches a version document from the update server and may
 * post three kinds of notices: a new version, a server event and an idle reminder. onStartJob
 * hands the work to a worker thread, which runs check and then releases the job with jobFinished.
 * check reads the server address and activity timestamps that MainActivity writes into the shared
 * "upd" preferences. It stores what it has already shown in the same preferences, so later runs
 * can skip it. Tapping a notice opens MainActivity through appIntent.
 */
package com.torlebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Фоновая проверка раз в сутки: спрашивает у сервера /app/version, показывает
 * уведомление о новой версии, событие сервера и напоминание, если владелец
 * давно не заходил.
 */
public class UpdateCheckJobService extends JobService {

    private static final String TAG = "PereskazUpd";

    private static final String CH_ID = "updates";
    private static final String CH_REMIND_ID = "reminders";
    private static final String DEFAULT_SERVER = "https://updates.example";
    /**
     * Day threshold passed to UpdateDecision.shouldRemind along with the two stored activity
     * timestamps.
     */
    private static final int IDLE_DAYS = 3;
    /**
     * MainActivity looks for a pending job with this id before scheduling, and the job is
     * persisted across reboots, so changing the id would leave the old persisted job running next
     * to a new one.
     */
    public static final int JOB_ID = 1001;
    /**
     * Each kind of notice has its own id, so a new notice replaces only the previous one of the
     * same kind: a version notice never hides an event or a reminder.
     */
    private static final int NOTIF_ID = 1;
    private static final int NOTIF_EVENT_ID = 2;
    private static final int NOTIF_REMIND_ID = 3;

    /**
     * Keys shared with MainActivity: it writes srv, last_activity, first_seen and notif_asked,
     * while this job writes notified, shown_event and shown_idle.
     */
    static final String PREFS = "upd";
    static final String PREF_FIRST_SEEN = "first_seen";
    static final String PREF_LAST_ACTIVITY = "last_activity";
    static final String PREF_NOTIFIED = "notified";
    static final String PREF_NOTIF_ASKED = "notif_asked";
    static final String PREF_SERVER = "srv";
    static final String PREF_SHOWN_EVENT = "shown_event";
    static final String PREF_SHOWN_IDLE = "shown_idle";

    /**
     * Kept so onStopJob can interrupt the thread of the current run.
     */
    private Thread worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        // Сеть — не на главном потоке: проверяем в своём, по окончании отпускаем джобу.
        worker = new Thread(() -> {
            try {
                check(params);
            } catch (Exception ignored) {
            } finally {
                // Inside finally, so the job is released even when check throws; false asks for no
                // retry of this run, and the periodic schedule goes on as before.
                jobFinished(params, false);
            }
        });
        worker.start();
        // True tells the scheduler the work goes on in another thread until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Read into a local once, so the null test and the interrupt act on the same thread
        // object.
        Thread w = worker;
        if (w != null) w.interrupt();
        // False means a stopped run is not rescheduled; the next periodic run does the check
        // again.
        return false;
    }

    private void check(JobParameters params) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Uses DEFAULT_SERVER until the page calls setSyncServer, which strips trailing slashes,
        // so appending "/app/version" yields exactly one slash.
        String server = p.getString(PREF_SERVER, DEFAULT_SERVER);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // When notifications are switched off for the app, the run ends here and the idle reminder
        // is skipped too; a null manager does not stop the run, because each notify below checks
        // for null itself.
        if (nm != null && !nm.areNotificationsEnabled()) {
            Log.d(TAG,
                "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b \u2014 \u0432\u0441\u0451 \u043c\u043e\u043b\u0447\u0438\u043c, \u043e\u043a\u043d\u043e \u043f\u0440\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0435 \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f");
            return;
        }

        // Null on failure, a non-2xx status or an oversized body; the version and event steps are
        // then skipped, but the idle reminder below still runs.
        String body = httpGet(server + "/app/version");
        if (body != null) {
            UpdateDecision.ServerVer ver;
            try {
                // An IllegalArgumentException from parse only drops the version step; parseEvent
                // still gets the same body below.
                ver = UpdateDecision.parse(body);
            } catch (IllegalArgumentException e) {
                Log.d(TAG,
                    "\u043e\u0442\u0432\u0435\u0442 \u043d\u0435 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u043d: "
                    + body);
                ver = null;
            }
            if (ver != null) {
                Log.d(TAG,
                    "\u0441\u0435\u0440\u0432\u0435\u0440=" + ver.versionCode
                    + " \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d=" + installedCode()
                    + " \u0441\u043e\u043e\u0431\u0449\u0430\u043b\u0438="
                    + p.getLong(PREF_NOTIFIED, 0L));
                // shouldNotify gets the installed code, the parsed version and the last version
                // code already announced (0 if none yet); storing ver.versionCode after posting is
                // what feeds that third argument on later runs.
                if (UpdateDecision.shouldNotify(installedCode(), ver, p.getLong(PREF_NOTIFIED, 0L))
                        && nm != null) {
                    nm.notify(NOTIF_ID, buildVersionNotification(ver));
                    p.edit().putLong(PREF_NOTIFIED, ver.versionCode).apply();
                    Log.d(TAG,
                        "\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e: \u0432\u0435\u0440\u0441\u0438\u044f "
                        + ver.versionCode);
                }
            }

            // Событие сервера показываем один раз на id.
            UpdateDecision.ServerEvent event = UpdateDecision.parseEvent(body);
            // Only the last shown event id is kept (empty until the first event), so an event is
            // posted when its id differs from that one and otherwise only logged.
            if (event != null && !event.id.equals(p.getString(PREF_SHOWN_EVENT, ""))
                    && nm != null) {
                nm.notify(NOTIF_EVENT_ID, buildEventNotification(event, false));
                p.edit().putString(PREF_SHOWN_EVENT, event.id).apply();
                Log.d(TAG,
                    "\u0441\u043e\u0431\u044b\u0442\u0438\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e: "
                    + event.id);
            } else if (event != null) {
                Log.d(TAG,
                    "\u0441\u043e\u0431\u044b\u0442\u0438\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0443\u0436\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u043b\u0438: "
                    + event.id);
            }
        }

        // Напоминание, если владелец давно не заходил: не чаще одного на idleEventId.
        long now = System.currentTimeMillis();
        // The timestamps are 0 until the page has called reportActivity; shouldRemind decides from
        // them, the current time and IDLE_DAYS.
        if (UpdateDecision.shouldRemind(p.getLong(PREF_LAST_ACTIVITY, 0L),
                p.getLong(PREF_FIRST_SEEN, 0L), now, IDLE_DAYS) && nm != null) {
            // The id comes from the current time; once stored in shown_idle, later runs that
            // compute the same id log and skip instead of posting again.
            String idleId = UpdateDecision.idleEventId(now);
            if (!idleId.equals(p.getString(PREF_SHOWN_IDLE, ""))) {
                // Wrapped as a ServerEvent with reminder true, so it goes to the reminders channel
                // and replaces only an earlier reminder.
                nm.notify(NOTIF_REMIND_ID,
                    buildEventNotification(new UpdateDecision.ServerEvent(idleId,
                        "\u041f\u0435\u0440\u0435\u0441\u043a\u0430\u0436\u0438 \u0437\u043e\u0432\u0451\u0442 \u0438\u0433\u0440\u0430\u0442\u044c",
                        "\u0414\u0430\u0432\u043d\u0435\u043d\u044c\u043a\u043e \u043d\u0435 \u0431\u044b\u043b\u043e \u043f\u0435\u0440\u0435\u0441\u043a\u0430\u0437\u0430 \u2014 \u0442\u0435\u0431\u044f \u0436\u0434\u0443\u0442 \u0438\u0441\u0442\u043e\u0440\u0438\u0438 \u0438 \u0437\u0432\u0451\u0437\u0434\u044b"),
                        true));
                p.edit().putString(PREF_SHOWN_IDLE, idleId).apply();
                Log.d(TAG,
                    "\u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u043e: "
                    + idleId);
            } else {
                Log.d(TAG,
                    "\u043d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435 \u0441\u0435\u0433\u043e\u0434\u043d\u044f \u0443\u0436\u0435 \u0431\u044b\u043b\u043e: "
                    + idleId);
            }
        }
    }

    /** Канал уведомлений (Android 8+): версии или напоминания. */
    private void ensureChannels(NotificationManager nm, boolean reminders) {
        // Channels exist only from Android 8; older builders below use no channel. This runs
        // before every build, which does no harm because creating a channel that already exists
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!reminders) {
            NotificationChannel ch = new NotificationChannel(CH_ID,
                "\u041d\u043e\u0432\u044b\u0435 \u0432\u0435\u0440\u0441\u0438\u0438",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("\u041a\u043e\u0433\u0434\u0430 \u0432\u044b\u0445\u043e\u0434\u0438\u0442 \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u00ab\u041f\u0435\u0440\u0435\u0441\u043a\u0430\u0436\u0438\u00bb");
            nm.createNotificationChannel(ch);
        } else {
            NotificationChannel ch = new NotificationChannel(CH_REMIND_ID,
                "\u041d\u0430\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("\u0415\u0441\u043b\u0438 \u0434\u0430\u0432\u043d\u043e \u043d\u0435 \u0431\u044b\u043b\u043e \u043f\u0435\u0440\u0435\u0441\u043a\u0430\u0437\u0430, \u0438 \u0434\u0440\u0443\u0433\u0438\u0435 \u043d\u043e\u0432\u043e\u0441\u0442\u0438");
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildVersionNotification(UpdateDecision.ServerVer ver) {
        ensureChannels((NotificationManager) getSystemService(NOTIFICATION_SERVICE), false);
        // Falls back to the version code when the name is null or empty, e.g. code 57 with an
        // empty name shows "57".
        String name = ver.versionName != null && !ver.versionName.isEmpty() ? ver.versionName
            : String.valueOf(ver.versionCode);
        // The extra makes MainActivity call checkAppUpdate(true) on the page, either after the
        // page loads or through onNewIntent if the activity is already running.
        PendingIntent pi = appIntent(MainActivity.EXTRA_OPEN_UPD);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CH_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_notify_update)
            .setContentTitle("\u0412\u044b\u0448\u043b\u0430 \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u00ab\u041f\u0435\u0440\u0435\u0441\u043a\u0430\u0436\u0438\u00bb")
            .setContentText("\u0412\u0435\u0440\u0441\u0438\u044f " + name
                + ". \u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c")
            .setContentIntent(pi)
            .setAutoCancel(true);
        return b.build();
    }

    private Notification buildEventNotification(UpdateDecision.ServerEvent event, boolean reminder) {
        ensureChannels((NotificationManager) getSystemService(NOTIFICATION_SERVICE), reminder);
        // Event and reminder taps only open the app; no extra is set.
        PendingIntent pi = appIntent(null);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, reminder ? CH_REMIND_ID : CH_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(R.drawable.ic_notify_update)
            .setContentTitle(event.title)
            .setContentText(event.text)
            .setContentIntent(pi)
            .setAutoCancel(true);
        return b.build();
    }

    /** Открыть приложение; extra (если есть) — булев флаг в интенте. Разные requestCode,
     *  чтобы интенты с флагом и без не перезаписывали друг друга. */
    private PendingIntent appIntent(String extra) {
        Intent i = new Intent(this, MainActivity.class);
        // Limits the intent to this app's own package.
        i.setPackage(getPackageName());
        if (extra != null) i.putExtra(extra, true);
        // SINGLE_TOP sends the intent to onNewIntent of a MainActivity already on top instead of
        // starting a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 marks intents with the extra and 1 those without; FLAG_UPDATE_CURRENT
        // replaces the extras of a matching pending intent, and FLAG_IMMUTABLE is required for
        // pending intents from Android 12 on.
        return PendingIntent.getActivity(this, extra != null ? 0 : 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** GET, тело ответа как UTF-8; null при ошибке, не-2xx или ответе больше 4096 байт. */
    private String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each get a 15-second limit, so a stalled server cannot hold
            // the job thread indefinitely.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The size is checked after the whole body has been read: 4096 bytes pass and 4097
            // return null.
            if (out.size() > 4096) return null;
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, including the early null returns.
            if (c != null) c.disconnect();
        }
    }

    private int installedCode() {
        int code = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On Android 9+ the long version code is narrowed to int; if the package lookup
            // throws, the code stays 0.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ignored) {}
        return code;
    }
}
