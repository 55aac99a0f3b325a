package com.torlebex.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    private static final int REQ_AUDIO = 41;
    private static final int REQ_NOTIF = 42;
    // Экстра интента: открыли тапом по уведомлению о новой версии.
    static final String EXTRA_OPEN_UPD = "com.torlebex.app.OPEN_UPD";

    private WebView web;
    private boolean pendingUpd; // нажали на уведомление, пока страница ещё грузилась

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                  // localStorage / IndexedDB
        s.setMediaPlaybackRequiresUserGesture(false);  // иначе озвучка не стартует сама
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);

        // Запуск по уведомлению об обновлении: проверку версии просим,
        // когда страница догрузится (см. onPageFinished).
        pendingUpd = getIntent() != null
            && getIntent().getBooleanExtra(EXTRA_OPEN_UPD, false);

        scheduleUpdateCheck();

        // JS → Android: «получи заранее», чтобы к первому микрофону право уже было.
        // Само получение всё равно идёт через WebChromeClient.onPermissionRequest.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void askMic() {
                runOnUiThread(MainActivity.this::maybeAskMic);
            }

            // Версия САМОГО приложения (versionCode).
            @JavascriptInterface
            public String appVersionCode() {
                try {
                    PackageInfo pi = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                    return String.valueOf(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode()
                                                                       : pi.versionCode);
                } catch (Exception e) {
                    return "0";
                }
            }

            // JS → Android: в разрешении на микрофон отказано, и снова спросить нельзя —
            // единственный путь: пустить владельца руками в системные настройки приложения.
            @JavascriptInterface
            public void openMicSettings() {
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    } catch (Exception ignored) {}
                });
            }

            // JS → Android: запомнить адрес сервера обновлений (без хвостовых "/").
            // Дальше фоновая проверка ходит по этому адресу сама, без участия страницы.
            @JavascriptInterface
            public void setSyncServer(String url) {
                if (url == null) return;
                String u = url.trim();
                while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
                if (u.isEmpty()) return;
                getSharedPreferences(UpdateCheckJobService.PREFS, MODE_PRIVATE)
                    .edit().putString(UpdateCheckJobService.PREF_SERVER, u).apply();
            }

            // JS → Android: последняя активность владельца + когда впервые
            // зашёл. По ним фоновая проверка решает, звать ли «Перескажи зовёт играть».
            @JavascriptInterface
            public void reportActivity(long last, long firstSeen) {
                getSharedPreferences(UpdateCheckJobService.PREFS, MODE_PRIVATE)
                    .edit()
                    .putLong(UpdateCheckJobService.PREF_LAST_ACTIVITY, Math.max(0, last))
                    .putLong(UpdateCheckJobService.PREF_FIRST_SEEN, Math.max(0, firstSeen))
                    .apply();
            }

            // Состояние разрешения на уведомления обновлений: "on" | "off" | "ask".
            // "ask" — на Android 13+ ещё не спрашивали или можно спросить снова:
            // можно показать системный диалог, а не уводить сразу в настройки.
            @JavascriptInterface
            public String updateNotifyState() {
                return notifyState();
            }

            // JS → Android: запросить разрешение (системный диалог), если можно;
            // иначе — в настройки, владелец поставит тумблер сам.
            @JavascriptInterface
            public void askUpdateNotify() {
                runOnUiThread(MainActivity.this::askUpdateNotify);
            }
        }, "AndroidBridge");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Внешние ссылки открываем во внешнем браузере,
                // чтобы не потерять сессию приложения.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {}
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Открыли по уведомлению об обновлении — просим страницу перепроверить
                // версию. Флаг гарантирует однократное срабатывание.
                if (pendingUpd && url != null && url.contains("index.html")) {
                    pendingUpd = false;
                    view.evaluateJavascript("if(window.checkAppUpdate)checkAppUpdate(true);", null);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            // Страница просит микрофон — отдаём только если
            // разрешение уже есть в Android, иначе запрещаем.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    boolean wantsMic = false;
                    for (String r : request.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantsMic = true;
                    }
                    if (wantsMic && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                });
            }
        });

        web.loadUrl("file:///android_asset/www/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Приложение уже открыто, когда пришло уведомление: страница уже загружена,
        // onPageFinished повторно не сработает — дёргаем проверку версии руками.
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_UPD, false) && web != null) {
            web.evaluateJavascript("if(window.checkAppUpdate)checkAppUpdate(true);", null);
        }
    }

    /** Ставим периодическую (раз в сутки) проверку версии, если она ещё не стоит. */
    private void scheduleUpdateCheck() {
        JobScheduler js = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Уже расписана? Тогда не трогаем — иначе каждый cold start сбрасывал бы
        // её прогресс, и «раз в сутки» могло бы так никогда не наступить.
        for (JobInfo ji : js.getAllPendingJobs()) {
            if (ji.getId() == UpdateCheckJobService.JOB_ID) return;
        }
        ComponentName cn = new ComponentName(this, UpdateCheckJobService.class);
        js.schedule(new JobInfo.Builder(UpdateCheckJobService.JOB_ID, cn)
            .setPeriodic(24L * 60 * 60 * 1000)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build());
    }

    /** Текущее состояние разрешения — "on" | "off" | "ask" (см. updateNotifyState в bridge). */
    private String notifyState() {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return nm != null && nm.areNotificationsEnabled() ? "on" : "off";
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return "on";
        SharedPreferences p = getSharedPreferences(UpdateCheckJobService.PREFS, MODE_PRIVATE);
        boolean asked = p.getBoolean(UpdateCheckJobService.PREF_NOTIF_ASKED, false);
        boolean perma = asked && !shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS);
        return perma ? "off" : "ask";
    }

    /** Тумблер «уведомлять об обновлении»: системный диалог на Android 13+ (если ещё
     *  можно), иначе — в настройки, где тумблер владелец ставит сам. */
    private void askUpdateNotify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // до 13-го разрешение не запрашивается
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        SharedPreferences p = getSharedPreferences(UpdateCheckJobService.PREFS, MODE_PRIVATE);
        boolean asked = p.getBoolean(UpdateCheckJobService.PREF_NOTIF_ASKED, false);
        boolean perma = asked && !shouldShowRequestPermissionRationale(
            Manifest.permission.POST_NOTIFICATIONS);
        if (perma) {
            // Диалог больше не вызвать — в настройки приложения, там тумблер руками.
            try {
                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(i);
            } catch (Exception e) {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                } catch (Exception ignored) {}
            }
            return;
        }
        p.edit().putBoolean(UpdateCheckJobService.PREF_NOTIF_ASKED, true).apply();
        requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
    }

    /** Подтянуть тумблер «уведомлять об обновлении» до текущего состояния разрешения
     *  (вызывать, когда его мог изменить владелец снаружи — вернувшись из настроек). */
    private void updNoteRefresh() {
        if (web == null) return;
        try {
            web.evaluateJavascript("window.dpUpdNoteRefresh&&window.dpUpdNoteRefresh()", null);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Владелец мог включить уведомления в настройках — подтягиваем тумблер.
        updNoteRefresh();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code == REQ_NOTIF) updNoteRefresh();
        // Для микрофона ничего не делаем: при следующем запросе WebView сам
        // проверит Android-разрешение и даст или запретит стрим.
    }

    private void maybeAskMic() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, REQ_AUDIO);
        }
    }

    @Override
    public void onBackPressed() {
        // Возвращаемся по истории внутри приложения; в начале истории «назад» ничего не делает.
        if (web != null && web.canGoBack()) {
            web.goBack();
        }
    }

}
