/*
 * Shows a lost-device notice that can appear over the lock screen and turn the screen on. The
 * layout is built in code from a message and a return phone number read from the shared preference
 * file, plus the identifier from TbxSystemInspector. The four buttons share one ActionClick class,
 * which picks its action by a numeric code: dial, siren, server check or close. Sound and server
 * work each run on a new thread. The server check posts its result back through uiHandler, which
 * either updates statusLabel or closes the screen. A siren burst plays once as soon as the screen
 * is created.
 */
package br.com.renvetro.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class LostModeActivity extends Activity {

    /**
     * Written only on the main thread: directly by checkServerUnlock, or later by UnlockUiPost
     * after a background check.
     */
    private TextView statusLabel;
    /**
     * Bound to the main looper so UnlockCheckRunnable can hand its result back to the UI thread.
     * It is assigned first in onCreate, before any thread exists that could post to it.
     */
    private Handler uiHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());

        // On API 27 and up the activity methods are used; older versions set window flags instead.
        // Only the older branch also adds FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().setStatusBarColor(Color.parseColor("#2A080E"));
        getWindow().setNavigationBarColor(Color.parseColor("#2A080E"));

        // Same preference file that TbxDeviceAdminReceiver and UnlockCheckRunnable use. The
        // defaults below apply whenever a key has never been written.
        SharedPreferences prefs = getSharedPreferences("tbx_cloud_mobile_prefs", MODE_PRIVATE);
        String customMsg = prefs.getString("lost_mode_message", "Este smartphone e um patrimonio corporativo monitorado pela TBX Cloud. Em caso de localizacao, entre em contato imediatamente para devolucao.");
        final String recoveryPhone = prefs.getString("lost_mode_phone", "+5500000000000");
        // Shown only in techLbl, next to the return number.
        final String uid = TbxSystemInspector.resolveDeviceUid(this);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.parseColor("#18060A"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sizes pass through dp so spacing scales with screen density; see dp for the rounding.
        int pad = dp(20);
        root.setPadding(pad, dp(26), pad, pad);

        // --- Custom PNG Asset for Lost Mode ---
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.tbx_lost_mode_card);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(110));
        ilp.bottomMargin = dp(14);
        root.addView(img, ilp);

        TextView badge = new TextView(this);
        badge.setText("MODO PERDIDO / RECUPERACAO DE ATIVO ATIVO");
        badge.setTextColor(Color.parseColor("#FCA5A5"));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        root.addView(badge);

        TextView titleMain = new TextView(this);
        titleMain.setText("Equipamento Corporativo Bloqueado");
        titleMain.setTextColor(Color.WHITE);
        titleMain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        titleMain.setTypeface(Typeface.DEFAULT_BOLD);
        titleMain.setGravity(Gravity.CENTER);
        titleMain.setPadding(0, dp(6), 0, dp(12));
        root.addView(titleMain);

        LinearLayout infoCard = new LinearLayout(this);
        infoCard.setOrientation(LinearLayout.VERTICAL);
        infoCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable bgCard = new GradientDrawable();
        bgCard.setColor(Color.parseColor("#2B0B12"));
        bgCard.setCornerRadius(dp(14));
        bgCard.setStroke(dp(1), Color.parseColor("#EF4444"));
        infoCard.setBackground(bgCard);

        TextView msgLbl = new TextView(this);
        msgLbl.setText(customMsg);
        msgLbl.setTextColor(Color.parseColor("#FEE2E2"));
        msgLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        infoCard.addView(msgLbl);

        TextView techLbl = new TextView(this);
        // The leading newline places a blank line between the custom message and these identifier
        // lines inside the same card.
        techLbl.setText("\nIdentificador Patrimonial: " + uid + "\nTelefone de Devolucao: " + recoveryPhone);
        techLbl.setTextColor(Color.parseColor("#FBBF24"));
        techLbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        techLbl.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        infoCard.addView(techLbl);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(14);
        root.addView(infoCard, cardLp);

        // The number also appears in the label. Every ActionClick gets recoveryPhone, but only
        // code 1 reads it.
        Button btnCall = makeBtn("Ligar para Central de Devolucao (" + recoveryPhone + ")", "#10B981");
        // Codes map to actions in ActionClick.onClick: 1 dial, 2 siren, 3 server check, 4 close.
        btnCall.setOnClickListener(new ActionClick(this, 1, recoveryPhone));
        root.addView(btnCall, btnParams());

        Button btnSiren = makeBtn("Emitir Sirene Sonora de Localizacao", "#EF4444");
        btnSiren.setOnClickListener(new ActionClick(this, 2, recoveryPhone));
        root.addView(btnSiren, btnParams());

        Button btnSync = makeBtn("Verificar Liberacao com Servidor TI", "#0284C7");
        btnSync.setOnClickListener(new ActionClick(this, 3, recoveryPhone));
        root.addView(btnSync, btnParams());

        Button btnBack = makeBtn("Voltar ao Painel UEM", "#334155");
        btnBack.setOnClickListener(new ActionClick(this, 4, recoveryPhone));
        root.addView(btnBack, btnParams());

        statusLabel = new TextView(this);
        statusLabel.setText("Rastreamento GPS e sirene antifurto prontos.");
        statusLabel.setTextColor(Color.parseColor("#94A3B8"));
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setPadding(0, dp(8), 0, 0);
        root.addView(statusLabel);

        scrollView.addView(root);
        // The ScrollView is the content root, so long custom messages scroll instead of pushing
        // the buttons off screen.
        setContentView(scrollView);

        // Auto play locating siren on arrival
        playSirenBurst();
    }

    /** Click dispatcher isolado em package-level static inner class. */
    static final class ActionClick implements View.OnClickListener {
        /**
         * Kept so onClick can call the activity's package-private methods and finish().
         */
        private final LostModeActivity act;
        private final int code;
        private final String phone;

        ActionClick(LostModeActivity act, int code, String phone) {
            this.act = act;
            this.code = code;
            this.phone = phone;
        }

        @Override
        public void onClick(View v) {
            // Any code other than 1 to 4 makes the click do nothing.
            if (code == 1) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in. Any failure to
                    // start it, such as no activity to handle tel: URIs, is swallowed, so the tap
                    // does nothing.
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    act.startActivity(dial);
                } catch (Exception ignored) {}
            } else if (code == 2) {
                act.playSirenBurst();
            } else if (code == 3) {
                act.checkServerUnlock();
            } else if (code == 4) {
                act.finish();
            }
        }
    }

    /**
     * Truncates rather than rounds. At density 2.75, dp(20) gives 55, while dp(9) gives 24.75,
     * which becomes 24.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new instance on every call, so each button gets its own params object with a
     * full-width, 9dp bottom gap.
     */
    private LinearLayout.LayoutParams btnParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(9);
        return lp;
    }

    /**
     * The background is a rounded GradientDrawable in the given colour. hexColor must be a format
     * Color.parseColor accepts, or it throws.
     */
    private Button makeBtn(String text, String hexColor) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setAllCaps(false);
        btn.setTextColor(Color.WHITE);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(hexColor));
        shape.setCornerRadius(dp(10));
        btn.setBackground(shape);
        btn.setPadding(dp(12), dp(11), dp(12), dp(11));
        return btn;
    }

    /**
     * Each call starts its own thread, so a tap during the automatic burst plays a second burst
     * alongside it.
     */
    void playSirenBurst() {
        new Thread(new SirenRunnable(this)).start();
    }

    static final class SirenRunnable implements Runnable {
        /**
         * Holds the application context rather than the activity, so the sound thread keeps no
         * reference to the screen.
         */
        private final Context appContext;

        SirenRunnable(Context ctx) {
            this.appContext = ctx.getApplicationContext();
        }

        @Override
        public void run() {
            MediaPlayer mp = null;
            try {
                // create returns null when the raw resource cannot be prepared. In that case the
                // code falls through to the tone fallback below.
                mp = MediaPlayer.create(appContext, R.raw.tbx_siren_alert);
                if (mp != null) {
                    mp.start();
                    // Playback is stopped by release after 2.5 seconds, whatever the clip's
                    // length. The return skips the tone fallback.
                    Thread.sleep(2500);
                    mp.release();
                    return;
                }
            } catch (Exception e) {
                if (mp != null) {
                    try { mp.release(); } catch (Exception ignored) {}
                }
            }

            // Fallback: tone beeps when the siren asset cannot be played
            ToneGenerator tg = null;
            try {
                // Plays on the alarm stream at volume 100.
                tg = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                // Three tones of 450 ms, each followed by a 550 ms wait. That leaves about 100 ms
                // of silence between tones, about 1.65 s in all.
                for (int i = 0; i < 3; i++) {
                    tg.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 450);
                    Thread.sleep(550);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs in finally so the generator is released even if a sleep is interrupted.
                if (tg != null) tg.release();
            }
        }
    }

    /**
     * Touches statusLabel directly, so it must be called on the main thread, as onClick does. The
     * network work happens in UnlockCheckRunnable.
     */
    void checkServerUnlock() {
        statusLabel.setText("Consultando servidor TBX Cloud...");
        new Thread(new UnlockCheckRunnable(this)).start();
    }

    static final class UnlockCheckRunnable implements Runnable {
        private final LostModeActivity act;

        UnlockCheckRunnable(LostModeActivity act) {
            this.act = act;
        }

        @Override
        public void run() {
            // Runs in order on the background thread: a full check-in, then a location ping, both
            // using the same local store.
            TbxOfflineStoreDb db = new TbxOfflineStoreDb(act);
            JSONObject resp = TbxHttpClient.performFullUemCheckin(act, db, false);
            TbxLocationTracker.syncLocationPing(act, db);

            SharedPreferences p = act.getSharedPreferences("tbx_cloud_mobile_prefs", MODE_PRIVATE);
            // Read only after both calls return. A missing key counts as false, which UnlockUiPost
            // treats as released and closes the screen.
            boolean remainsLocked = p.getBoolean("lost_mode_active", false);

            // netOk is the response's "ok" flag, defaulting to false when absent. Both values are
            // moved to the main thread before any view is touched.
            act.uiHandler.post(new UnlockUiPost(act, remainsLocked, resp.optBoolean("ok", false)));
        }
    }

    static final class UnlockUiPost implements Runnable {
        private final LostModeActivity act;
        private final boolean stillLost;
        private final boolean netOk;

        UnlockUiPost(LostModeActivity act, boolean stillLost, boolean netOk) {
            this.act = act;
            this.stillLost = stillLost;
            this.netOk = netOk;
        }

        @Override
        public void run() {
            // A released device gets a toast and the activity closes. Otherwise only the status
            // text changes, chosen by whether the check-in reported ok.
            if (!stillLost) {
                Toast.makeText(act, "Equipamento liberado pela equipe de TI!", Toast.LENGTH_LONG).show();
                act.finish();
            } else {
                act.statusLabel.setText(netOk
                        ? "Posicao enviada. O equipamento permanece em Modo Perdido."
                        : "Sem conexao no momento; tentativa registrada na fila local.");
            }
        }
    }
}
