package br.com.renvetro.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uemstub.UemServerStub;

/** Shared helpers: the server stand-in on 127.0.0.1, waiting for worker threads, reading the screen. */
final class TestSupport {
    private TestSupport() {}

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The management server stand-in on a free loopback port. */
    static UemServerStub startStub() throws Exception {
        return startStub(null);
    }

    /** The same, answering from a --config file (null: its built-in default). */
    static UemServerStub startStub(String configFile) throws Exception {
        Map<String, String> opts = new HashMap<>();
        opts.put("port", "0");
        if (configFile != null) opts.put("config", configFile);
        return UemServerStub.start(opts);
    }

    static String apiOf(UemServerStub stub) {
        return "http://127.0.0.1:" + stub.httpPort();
    }

    static void pointAppAt(UemServerStub stub) {
        prefs().edit().putString("api_url", apiOf(stub)).commit();
    }

    /**
     * The update server stand-in on 127.0.0.1:443 (the hosts file maps mdm-updates.example
     * there), serving the SHA-256 of the given file; this JVM trusts its test certificate.
     */
    static UemServerStub startUpdateServer(String apkPath) throws Exception {
        Map<String, String> opts = new HashMap<>();
        opts.put("port", "0");
        opts.put("https-port", "443");
        opts.put("apk", apkPath);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/uem-server/update-server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return UemServerStub.start(opts);
    }

    /** What the stand-in holds for this device, read under its lock. */
    static Object deviceField(UemServerStub stub, String key) {
        synchronized (stub) {
            Map<String, Object> dev = stub.devices.get(TbxSystemInspector.resolveDeviceUid(app()));
            return dev == null ? null : dev.get(key);
        }
    }

    /** MainActivity as the launcher starts it, once its start-up sync has finished. */
    static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(a);
        return a;
    }

    static void settle(android.app.Activity a) {
        StringBuilder all = new StringBuilder();
        waitUntil("sync to finish", () -> {
            all.setLength(0);
            collect(a.getWindow().getDecorView(), all, true);
            return !all.toString().contains("Sincronizando");
        });
    }

    static View root(android.app.Activity a) {
        return a.getWindow().getDecorView();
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
        collect(v, sb, false);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb, boolean hiddenToo) {
        if (v.getVisibility() != View.VISIBLE && !hiddenToo) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb, hiddenToo);
        }
    }

    /** The first shown view whose text is the given words, else whose text or hint contains them. */
    static TextView find(View v, String text) {
        TextView exact = find(v, text, true);
        return exact != null ? exact : find(v, text, false);
    }

    private static TextView find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            if (exact ? tv.getText().toString().equals(text) : (tv.getText() + "\n" + tv.getHint()).contains(text)) return tv;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findType(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = findType(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(View root, String hintOrText, String value) {
        TextView input = find(root, hintOrText);
        if (input == null) fail("no visible input: " + hintOrText);
        input.setText(value);
    }

    static void click(View root, String text) {
        TextView target = find(root, text);
        if (target == null) fail("no visible view with text: " + text);
        target.performClick();
    }
}
