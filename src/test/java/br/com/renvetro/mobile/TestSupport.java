package br.com.renvetro.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import uemstub.UemServerStub;

/** Shared helpers: the server stand-in on 127.0.0.1, waiting for worker threads, reading the screen. */
final class TestSupport {
    private TestSupport() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the management server stand-in on a free loopback port and points api_url at it. */
    static UemServerStub startStubForApp() throws Exception {
        Map<String, String> opts = new HashMap<>();
        opts.put("port", "0");
        UemServerStub stub = UemServerStub.start(opts);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + stub.httpPort()).commit();
        return stub;
    }

    static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper while worker threads finish, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for: " + what);
    }

    /** The text of every shown TextView (buttons and inputs too), one per line. */
    static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The first shown view whose text contains the given words. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String text) {
        TextView target = find(root, text);
        if (target == null) fail("no visible view with text: " + text);
        target.performClick();
    }
}
