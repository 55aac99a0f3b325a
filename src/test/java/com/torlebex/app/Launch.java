package com.torlebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * The app under Robolectric, its host here: does the host's part and prints what the app shows.
 * Surefire's default includes leave it out; {@code mvn -q test -Dtest=Launch -Dserver=URL} runs it.
 */
public class Launch {

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's bridge {@code AndroidBridge} as the page's script does. */
    static Object bridge(Activity a, String method, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
