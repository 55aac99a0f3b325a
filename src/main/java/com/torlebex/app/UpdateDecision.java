package com.torlebex.app;

import java.util.concurrent.TimeUnit;

/**
 * Чистые правила логики проверки обновления — БЕЗ android-зависимостей,
 * JSON разбирается вручную.
 */
public final class UpdateDecision {

    /** Итог разбора version.json: код версии, имя версии и имя apk. */
    public static final class ServerVer {
        public final int versionCode;
        public final String versionName;
        public final String apk;
        public ServerVer(int versionCode, String versionName, String apk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apk = apk;
        }
    }

    /**
     * Разбор version.json вида {"versionCode":N[,"versionName":"...","apk":"..."]}.
     * Кидает IllegalArgumentException, если текст пустой или versionCode
     * отсутствует/не положительный.
     */
    public static ServerVer parse(String txt) {
        if (txt == null || txt.isEmpty()) throw new IllegalArgumentException("пустой ответ");
        Integer vc = findInt(txt, "versionCode");
        // A missing, non-numeric or zero versionCode is rejected here.
        if (vc == null || vc <= 0) throw new IllegalArgumentException("нет versionCode");
        String vn = findString(txt, "versionName");
        String apk = findString(txt, "apk");
        return new ServerVer(vc, vn, apk);
    }

    /**
     * Уведомлять, только если версия на сервере новее текущей и это не пропущенная
     * версия: как только на сервере появится версия ещё новее пропущенной,
     * уведомление про неё снова будет показано.
     */
    public static boolean shouldNotify(int myCode, ServerVer server, long skipped) {
        return server != null && server.versionCode > myCode && server.versionCode != skipped;
    }

    public static final class ServerEvent {
        public final String id;
        public final String title;
        public final String text;
        public ServerEvent(String id, String title, String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }
    }

    /**
     * Разбор событийного уведомления из version.json вида
     * {..., "notify":{"id":"…","title":"…","text":"…"}}.
     * Возвращает null, если блока нет / нет id или title — исключение НЕ кидает.
     */
    public static ServerEvent parseEvent(String txt) {
        if (txt == null) return null;
        int at = txt.indexOf("\"notify\"");
        if (at < 0) return null;
        // Searching from "notify" onward means same-named keys earlier in the text are ignored.
        String tail = txt.substring(at);
        String id = findString(tail, "id");
        String title = findString(tail, "title");
        String body = findString(tail, "text");
        if (id == null || id.isEmpty() || title == null || title.isEmpty()) return null;
        return new ServerEvent(id, title, body != null ? body : "");
    }

    /** Id idle-напоминания: номер дня (UTC) от эпохи для момента nowMillis. */
    public static String idleEventId(long nowMillis) {
        // toDays truncates: 36 hours gives "idle-1".
        return "idle-" + TimeUnit.MILLISECONDS.toDays(nowMillis);
    }

    /**
     * Нужно ли сейчас напомнить. Точка отсчёта — lastActivityMs, если он задан,
     * иначе firstSeenMs. Если обе метки не заданы (0) — не напоминаем.
     * Напоминаем, когда с точки отсчёта прошло не меньше days полных дней.
     */
    public static boolean shouldRemind(long lastActivityMs, long firstSeenMs, long nowMs, int days) {
        long anchor = lastActivityMs > 0 ? lastActivityMs : (firstSeenMs > 0 ? firstSeenMs : 0);
        if (anchor <= 0) return false; // не встали на взвод — напоминать не про что
        // Integer division counts only whole days: 47 hours gives 1, so days=2 does not fire yet.
        return (nowMs - anchor) / 86_400_000L >= days;
    }

    // --- мини-парсер JSON ---

    private static Integer findInt(String json, String key) {
        int v = afterColon(json, key);
        if (v < 0) return null;
        int e = v;
        while (e < json.length() && Character.isDigit(json.charAt(e))) e++;
        if (e == v) return null;
        try {
            return Integer.parseInt(json.substring(v, e));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String findString(String json, String key) {
        int v = afterColon(json, key);
        if (v < 0) return null;
        if (v >= json.length() || json.charAt(v) != '"') return null;
        int close = json.indexOf('"', v + 1);
        if (close < 0) return null;
        String s = json.substring(v + 1, close);
        // Escape sequences are not decoded, so any value containing a backslash is rejected as
        // null.
        return s.indexOf('\\') >= 0 ? null : s;
    }

    /** Индекс первого символа после двоеточия у поля "key", иначе -1. */
    private static int afterColon(String json, String key) {
        // Takes the first occurrence of the quoted key anywhere in the text, whatever its nesting.
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return -1;
        // Skips the key plus its two quotes. For "apk" found at k=0, p=5 is the first character
        // after the closing quote.
        int p = k + key.length() + 2;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        if (p >= json.length() || json.charAt(p) != ':') return -1;
        p++;
        while (p < json.length() && Character.isWhitespace(json.charAt(p))) p++;
        return p;
    }

    private UpdateDecision() {
    }
}
