/*
 * Main screen of a device-management agent, built entirely in code: six panes share one scroll
 * area, five of them reached from a bottom navigation bar and a sixth, the technician console,
 * opened by long-pressing the header title. Local panes are rebuilt by refreshAllLocalViews from a
 * telemetry snapshot, the local store and a bundled JSON asset, on create, resume, new intents,
 * permission results and after background jobs. Each button carries an integer action code that
 * handleUiAction dispatches. Network work runs on plain threads, and each worker posts a
 * completion Runnable through uiHandler so that view changes happen on the main thread. The
 * preferences file holds the state these paths share, such as the enrollment token, API base, user
 * details and technician session token.
 */
package br.com.renvetro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view fields below are assigned only inside the build*Tab methods called from
 * buildSixTabSuperAppUi, so any method that touches them, such as refreshAllLocalViews and the
 * render methods, may only run after onCreate has built the UI.
 */
public class MainActivity extends Activity {

    private TbxRadialGaugeView radialGauge;
    private TbxTelemetryChartView telemetryChart;
    private TbxGeoMapCanvasView geoMapCanvas;
    /**
     * Local store created in onCreate; it supplies the telemetry series, outbox count, key-value
     * cache, command history, breadcrumbs and tickets, and background workers also write to it.
     */
    private TbxOfflineStoreDb storeDb;

    /**
     * Its text is replaced on every refresh with either the pending outbox count or an online
     * label.
     */
    private TextView headerStatusBadge;
    private TextView hwSummaryText;
    private TextView syncResultText;
    private EditText tokenInput;
    private EditText userInput;

    // Seção Políticas MTD
    private LinearLayout mtdAndPoliciesBox;

    // Seção Play Corporativo
    private EditText appSearchInput;
    /**
     * Emptied and rebuilt by renderManagedPlayPane on each refresh, so rows never accumulate.
     */
    private LinearLayout managedPlayBox;

    // Seção Mapas GPS
    private TextView locationLiveText;

    // Seção Rede & Help Center
    private EditText diagHostInput;
    /**
     * Monospace output area; runNetSecDiagNow writes a progress line and NetDiagUiComplete
     * overwrites it with the engine's raw result.
     */
    private TextView diagOutputText;
    private EditText ticketNameInput;
    private EditText ticketEmailInput;
    private EditText ticketSubjectInput;
    private EditText ticketDescInput;
    private LinearLayout ticketsAndKbBox;

    // Console Tecnico
    private EditText techUserEdit;
    private EditText techPassEdit;
    private EditText techTotpEdit;
    private TextView techCmdOutputView;
    private LinearLayout techLiveDashboardBox;
    private LinearLayout techLoginCard;

    /**
     * Holds enrollment_token, api_url, assigned_user, user_email, tech_knox_token and
     * tech_username, which the enrollment link, the dashboard form, the ticket form and the
     * technician login all read or write.
     */
    private SharedPreferences prefs;
    /**
     * Bound to the main looper; every worker thread posts its completion Runnable here so views
     * are only touched on the UI thread.
     */
    private Handler uiHandler;

    /**
     * Indexed by the TAB_ constants; all six slots are filled in buildSixTabSuperAppUi.
     */
    private final LinearLayout[] tabPanes = new LinearLayout[6];
    /**
     * Only indexes 0 to 4 receive a button, one per navigation label; slot TAB_TECH_CONSOLE stays
     * null, and switchTab skips that index when styling.
     */
    private final Button[] navButtons = new Button[6];

    /**
     * These values index both arrays, so their order must match the navLabels order and the pane
     * assignments in buildSixTabSuperAppUi.
     */
    static final int TAB_DASHBOARD = 0;
    static final int TAB_SECURITY_MTD = 1;
    static final int TAB_MANAGED_PLAY = 2;
    static final int TAB_MAP_RADAR = 3;
    static final int TAB_NET_HELP = 4;
    static final int TAB_TECH_CONSOLE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything starts a worker, because every worker posts its result through
        // this handler.
        uiHandler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE);
        storeDb = new TbxOfflineStoreDb(this);

        getWindow().setStatusBarColor(Color.parseColor("#070B14"));
        getWindow().setNavigationBarColor(Color.parseColor("#0B1120"));

        // Asks for the notification permission before the foreground service below is started.
        requestRuntimeNotifIfNeeded();
        // Handles an enrollment link in the launch intent; a link that would change stored values
        // waits for the user's confirmation in a dialog.
        captureEnrollmentDeepLink(getIntent());
        buildSixTabSuperAppUi();

        // Motores de background (JobScheduler & servico em primeiro plano)
        TbxUemJobService.scheduleWatchdog(this);
        TbxUemForegroundService.startOrRefresh(this);

        // Shows cached local data at once; the sync started next refreshes the views again when
        // its result arrives.
        refreshAllLocalViews();
        triggerFullCloudSync(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newer link instead
        // of the launch intent.
        setIntent(intent);
        captureEnrollmentDeepLink(intent);
        refreshAllLocalViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from system screens such as device-admin activation or store pages re-runs
        // telemetry collection and the security audit, so the panes show the new state.
        refreshAllLocalViews();
    }

    /**
     * The notification permission is requested only on API 33 and above, and only when not yet
     * granted; request code 201 has no branch of its own in onRequestPermissionsResult, which just
     * refreshes the views.
     */
    private void requestRuntimeNotifIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 201);
            }
        }
    }

    /**
     * MediaPlayer.create returns null when the sound cannot be prepared, in which case nothing
     * plays; any other failure is swallowed so a missing sound never breaks the caller's flow.
     */
    void playSubtleChime() {
        try {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.tbx_chime_ok);
            if (mp != null) {
                // Releasing the player on completion frees it without the activity having to keep
                // a reference.
                mp.setOnCompletionListener(new MediaCleanupListener());
                mp.start();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Static nested class, so it keeps no reference to the activity.
     */
    static final class MediaCleanupListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    }

    /**
     * Acts only on intents carrying data whose scheme matches the literal checked below, ignoring
     * case; the api and token query parameters are then compared with stored prefs. Example: a
     * link whose token equals the stored enrollment_token and which has no api parameter yields
     * false for both flags, so applyEnrollmentLink runs at once, writes nothing new, but still
     * shows the toast and starts a sync.
     */
    private void captureEnrollmentDeepLink(Intent intent) {
        try {
            if (intent == null || intent.getData() == null) return;
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            if (scheme == null || !"renvetro".equalsIgnoreCase(scheme)) return;

            final String apiBase = uri.getQueryParameter("api");
            final String token = uri.getQueryParameter("token");

            // True only for a non-empty api value that differs from the stored api_url; a missing
            // stored value compares against the empty string.
            boolean changesApi = apiBase != null && !apiBase.isEmpty()
                    && !apiBase.equals(prefs.getString("api_url", ""));
            boolean changesToken = token != null && !token.isEmpty()
                    && !token.equals(prefs.getString("enrollment_token", ""));
            // Nothing would change, so no confirmation is needed.
            if (!changesApi && !changesToken) {
                applyEnrollmentLink(apiBase, token);
                return;
            }

            // When the API base changes, the message names the new server; otherwise it mentions
            // the token change. Cancel dismisses without writing anything.
            new AlertDialog.Builder(this)
                .setTitle("Confirmar Vinculo Corporativo")
                .setMessage((changesApi ? "Este link altera o servidor de gerenciamento para:\n" + apiBase : "Este link altera o token de matricula corporativo.") + "\n\nAplicar somente se fornecido pela equipe de TI da sua empresa.")
                .setPositiveButton("Aplicar Vinculo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyEnrollmentLink(apiBase, token);
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
        } catch (Exception ignored) {}
    }

    /**
     * Writes only non-empty values, so a link with only a token keeps the current api_url and vice
     * versa; apply() stores asynchronously, and the sync that follows reads the updated prefs.
     */
    private void applyEnrollmentLink(String apiBase, String token) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (apiBase != null && !apiBase.isEmpty()) {
                editor.putString("api_url", apiBase);
            }
            if (token != null && !token.isEmpty()) {
                editor.putString("enrollment_token", token);
            }
            editor.apply();
            Toast.makeText(this, "Vinculo corporativo aplicado via QR/DeepLink!", Toast.LENGTH_LONG).show();
            triggerFullCloudSync(true);
        } catch (Exception ignored) {}
    }

    /**
     * Converts dp to pixels by scaling with the screen density and truncating; with density 2.75,
     * dp(14) gives 38.5 and returns 38.
     */
    int dp(int val) {
        return (int) (val * getResources().getDisplayMetrics().density);
    }

    /**
     * Each call builds a new rounded, stroked background and full-width layout params with a 12 dp
     * bottom margin, so cards stack vertically with even spacing.
     */
    LinearLayout makeCard() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#0F172A"));
        bg.setCornerRadius(dp(14));
        bg.setStroke(dp(1), Color.parseColor("#1E293B"));
        card.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(12);
        card.setLayoutParams(lp);
        return card;
    }

    TextView makeSectionTitle(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setPadding(0, 0, 0, dp(6));
        return tv;
    }

    TextView makeBodyText(String text, String colorHex) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor(colorHex));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        return tv;
    }

    /**
     * A null default becomes an empty string; the field is single-line unless the caller undoes it
     * afterwards, as the ticket description does. Password mode combines the text class with the
     * password variation so input is masked.
     */
    EditText makeInput(String hint, String defaultVal, boolean isPassword) {
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setText(defaultVal != null ? defaultVal : "");
        et.setHintTextColor(Color.parseColor("#64748B"));
        et.setTextColor(Color.WHITE);
        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.2f);
        et.setSingleLine(true);
        if (isPassword) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        et.setPadding(dp(12), dp(9), dp(12), dp(9));
        GradientDrawable edge = new GradientDrawable();
        edge.setColor(Color.parseColor("#090E1A"));
        edge.setCornerRadius(dp(9));
        edge.setStroke(dp(1), Color.parseColor("#334155"));
        et.setBackground(edge);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        et.setLayoutParams(lp);
        return et;
    }

    /**
     * Binds actionCode and extraArg into a UiActionListener, so every click ends in
     * handleUiAction; extraArg carries a package name, a diagnostic mode, a "uid|host" pair or a
     * ticket protocol, depending on the code.
     */
    Button makeActionBtn(String text, String hexBg, int actionCode, String extraArg) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(hexBg));
        bg.setCornerRadius(dp(10));
        b.setBackground(bg);
        b.setPadding(dp(10), dp(9), dp(10), dp(9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(7);
        b.setLayoutParams(lp);
        b.setOnClickListener(new UiActionListener(this, actionCode, extraArg));
        return b;
    }

    /**
     * Static nested listener that holds the activity explicitly and forwards the stored code and
     * argument.
     */
    static final class UiActionListener implements View.OnClickListener {
        private final MainActivity act;
        private final int code;
        private final String extra;
        UiActionListener(MainActivity a, int c, String e) { act=a; code=c; extra=e; }
        @Override
        public void onClick(View v) { act.handleUiAction(code, extra); }
    }

    // Monta a interface: cabecalho, abas e barra de navegacao
    private void buildSixTabSuperAppUi() {
        // Vertical shell of top bar, scrolling content and navigation bar; all six panes live in
        // the same content column and only their visibility decides which one shows.
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Color.parseColor("#070B14"));

        // Header Escuro Superior
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(14), dp(10), dp(14), dp(10));
        topBar.setBackgroundColor(Color.parseColor("#0B1120"));

        TextView brand = new TextView(this);
        brand.setText("TBX Cloud • Agente UEM");
        brand.setTextColor(Color.WHITE);
        brand.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        // The technician console has no navigation button, so a long press on the title is its
        // only entry point; the listener returns true to consume the event.
        brand.setOnLongClickListener(new TechConsoleOpenListener(this));
        // Zero width with weight 1 lets the title take the free space and pushes the status badge
        // to the right edge.
        topBar.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        headerStatusBadge = new TextView(this);
        headerStatusBadge.setText("v2.70.0 • PROTEGIDO");
        headerStatusBadge.setTextColor(Color.parseColor("#10B981"));
        headerStatusBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        headerStatusBadge.setTypeface(Typeface.DEFAULT_BOLD);
        topBar.addView(headerStatusBadge);
        shell.addView(topBar);

        // Corpo de Seções Dinâmicas
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(13), dp(11), dp(13), dp(16));

        // Each builder also assigns the view fields of its pane, so after these six calls every
        // field used by the refresh and render methods is set.
        tabPanes[TAB_DASHBOARD] = buildDashboardTab();
        tabPanes[TAB_SECURITY_MTD] = buildSecurityMtdTab();
        tabPanes[TAB_MANAGED_PLAY] = buildManagedPlayTab();
        tabPanes[TAB_MAP_RADAR] = buildMapRadarTab();
        tabPanes[TAB_NET_HELP] = buildNetAndHelpTab();
        tabPanes[TAB_TECH_CONSOLE] = buildTechConsoleTab();
        tabPanes[TAB_TECH_CONSOLE].setVisibility(View.GONE); // console tecnico fica fora da navegacao

        for (int i = 0; i < tabPanes.length; i++) {
            content.addView(tabPanes[i]);
        }
        sv.addView(content);
        // Zero height with weight 1 makes the scroll area fill the space between the top bar and
        // the navigation bar.
        shell.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Barra de Navegação Inferior
        LinearLayout navBar = new LinearLayout(this);
        navBar.setOrientation(LinearLayout.HORIZONTAL);
        navBar.setBackgroundColor(Color.parseColor("#0B1120"));
        navBar.setPadding(dp(4), dp(5), dp(4), dp(5));

        // Five labels for indexes 0 to 4, matching TAB_DASHBOARD through TAB_NET_HELP.
        String[] navLabels = {"Painel", "Seguranca", "Apps TI", "Mapa", "Ajuda TI"};
        for (int i = 0; i < navLabels.length; i++) {
            Button navB = new Button(this);
            navB.setText(navLabels[i]);
            navB.setAllCaps(false);
            navB.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            navB.setPadding(dp(2), dp(7), dp(2), dp(7));
            // Each button captures its own index, which switchTab receives as the pane to show.
            navB.setOnClickListener(new TabSwitchListener(this, i));
            navButtons[i] = navB;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            navBar.addView(navB, lp);
        }
        shell.addView(navBar);
        setContentView(shell);
        // Shows the dashboard and hides the other five panes, the console included.
        switchTab(TAB_DASHBOARD);
    }

    /**
     * Static nested listener that holds the activity and the pane index it switches to.
     */
    static final class TabSwitchListener implements View.OnClickListener {
        private final MainActivity act;
        private final int idx;
        TabSwitchListener(MainActivity a, int i) { act=a; idx=i; }
        @Override
        public void onClick(View v) { act.switchTab(idx); }
    }

    /**
     * Static nested listener for the long press that opens the technician console.
     */
    static final class TechConsoleOpenListener implements View.OnLongClickListener {
        private final MainActivity act;
        TechConsoleOpenListener(MainActivity a) { act=a; }
        @Override
        public boolean onLongClick(View v) { act.switchTab(TAB_TECH_CONSOLE); return true; }
    }

    /**
     * Makes exactly the pane at index visible and restyles the five navigation buttons. Example:
     * switchTab(5) hides panes 0 to 4 and styles all five buttons as unselected, since none of
     * them has index 5.
     */
    void switchTab(int index) {
        for (int i = 0; i < tabPanes.length; i++) {
            tabPanes[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            // The console index has no navigation button; skipping it avoids touching the null
            // slot.
            if (i == TAB_TECH_CONSOLE) continue;
            // A fresh drawable is built per button on every call, so styles are never shared
            // between buttons.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(8));
            if (i == index) {
                bg.setColor(Color.parseColor("#132F2B"));
                bg.setStroke(dp(1), Color.parseColor("#10B981"));
                navButtons[i].setTextColor(Color.parseColor("#34D399"));
                navButtons[i].setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                bg.setColor(Color.TRANSPARENT);
                navButtons[i].setTextColor(Color.parseColor("#94A3B8"));
                navButtons[i].setTypeface(Typeface.DEFAULT);
            }
            navButtons[i].setBackground(bg);
        }
    }

    // ── Tab 0: Painel ──
    private LinearLayout buildDashboardTab() {
        // Assigns radialGauge, telemetryChart, hwSummaryText, syncResultText, tokenInput and
        // userInput; the management buttons use codes 10, 11, 12 and 14, and the save button uses
        // 13.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        ImageView banner = new ImageView(this);
        banner.setImageResource(R.drawable.tbx_brand_banner);
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams bnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bnLp.bottomMargin = dp(12);
        tab.addView(banner, bnLp);

        // Telemetria
        LinearLayout gCard = makeCard();
        gCard.addView(makeSectionTitle("Saude, Conformidade & Historico 24h"));
        radialGauge = new TbxRadialGaugeView(this);
        gCard.addView(radialGauge);
        telemetryChart = new TbxTelemetryChartView(this);
        gCard.addView(telemetryChart);
        hwSummaryText = makeBodyText("Coletando telemetria nativa do aparelho...", "#CBD5E1");
        hwSummaryText.setPadding(0, dp(6), 0, 0);
        gCard.addView(hwSummaryText);
        tab.addView(gCard);

        // Ações de Gerenciamento
        LinearLayout mCard = makeCard();
        mCard.addView(makeSectionTitle("Android Enterprise DPC, Perfil de Trabalho & Atualizacao"));
        mCard.addView(makeActionBtn("1. Ativar Protecao Administrativa DPC", "#059669", 10, ""));
        mCard.addView(makeActionBtn("2. Criar Perfil de Trabalho Separado (BYOD)", "#0284C7", 11, ""));
        mCard.addView(makeActionBtn("3. Sincronizar Inventario & Politicas Agora", "#4F46E5", 12, ""));
        mCard.addView(makeActionBtn("Verificar Integridade SHA-256 / Nova Versao OTA", "#334155", 14, ""));
        syncResultText = makeBodyText("Agente 24x7 em execucao.", "#34D399");
        mCard.addView(syncResultText);
        tab.addView(mCard);

        // Configurações de Tenant
        LinearLayout cfgCard = makeCard();
        cfgCard.addView(makeSectionTitle("Vinculo Organizacional (Token UEM)"));
        // Both inputs show the prefs values read at build time; refreshAllLocalViews does not
        // reload them.
        tokenInput = makeInput("Token de Matricula (ex: TBX-AND-...)", prefs.getString("enrollment_token", ""), false);
        userInput = makeInput("Colaborador / Setor (ex: Ana - Financeiro)", prefs.getString("assigned_user", ""), false);
        cfgCard.addView(tokenInput);
        cfgCard.addView(userInput);
        // Code 13 stores both trimmed fields and starts a full sync.
        cfgCard.addView(makeActionBtn("Salvar Vinculo & Enviar Check-In Completo", "#0D9488", 13, ""));
        tab.addView(cfgCard);

        return tab;
    }

    // ── Tab 1: Defesa Móvel MTD ──
    private LinearLayout buildSecurityMtdTab() {
        // The button uses code 18, which refreshes all views; the box below is emptied and
        // refilled by renderSecurityMtdPane on every refresh.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        LinearLayout secCard = makeCard();
        secCard.addView(makeSectionTitle("Defesa Movel (MTD), Antimalware & Politicas DPC"));
        secCard.addView(makeBodyText("Auditoria em tempo real de aplicativos fora da loja, sobreposicao de tela (Overlay), Acessibilidade, criptografia e historico de comandos remotos:", "#94A3B8"));

        secCard.addView(makeActionBtn("Executar Varredura Antimalware & Permissoes Agora", "#059669", 18, ""));

        mtdAndPoliciesBox = new LinearLayout(this);
        mtdAndPoliciesBox.setOrientation(LinearLayout.VERTICAL);
        mtdAndPoliciesBox.setPadding(0, dp(6), 0, 0);
        secCard.addView(mtdAndPoliciesBox);
        tab.addView(secCard);
        return tab;
    }

    // ── Tab 2: Play Corporativo ──
    private LinearLayout buildManagedPlayTab() {
        // The search text is read by renderManagedPlayPane on every refresh, and button code 20
        // applies it right away.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        LinearLayout playCard = makeCard();
        playCard.addView(makeSectionTitle("Google Play Corporativa & Inventario Instalado"));
        appSearchInput = makeInput("Filtrar aplicativo homologado ou instalado...", "", false);
        playCard.addView(appSearchInput);
        playCard.addView(makeActionBtn("Filtrar / Atualizar Catalogo Corporativo", "#0284C7", 20, ""));

        managedPlayBox = new LinearLayout(this);
        managedPlayBox.setOrientation(LinearLayout.VERTICAL);
        playCard.addView(managedPlayBox);
        tab.addView(playCard);
        return tab;
    }

    // ── Tab 3: Geolocalização & Cercas ──
    private LinearLayout buildMapRadarTab() {
        // Codes 30, 31 and 32 request location permission, sync the position and open the
        // lost-mode screen.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        LinearLayout mapCard = makeCard();
        mapCard.addView(makeSectionTitle("Radar Geografico Vetorial, Cercas & Antifurto"));
        geoMapCanvas = new TbxGeoMapCanvasView(this);
        mapCard.addView(geoMapCanvas);
        locationLiveText = makeBodyText("Verificando status do GPS e perimetro...", "#E2E8F0");
        locationLiveText.setPadding(0, dp(8), 0, dp(8));
        mapCard.addView(locationLiveText);

        mapCard.addView(makeActionBtn("Conceder Permissao de Localizacao (GPS)", "#059669", 30, ""));
        mapCard.addView(makeActionBtn("Atualizar Posicao & Trilha no Mapa da Frota", "#0284C7", 31, ""));
        mapCard.addView(makeActionBtn("Testar Tela de Modo Perdido & Sirene WAV", "#DC2626", 32, ""));
        tab.addView(mapCard);
        return tab;
    }

    // ── Tab 4: Rede Avançada, Diagnóstico & Help Center ──
    private LinearLayout buildNetAndHelpTab() {
        // The three diagnostic buttons share code 38 and differ only in the mode string passed as
        // extraArg, which runNetSecDiagNow uses to pick the target.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        LinearLayout dCard = makeCard();
        dCard.addView(makeSectionTitle("Motor Nativo HyperCore Go (ARM64) — Rede, LAN & SSL X.509"));
        diagHostInput = makeInput("Dominio ou Host:Porta (ex: api.uem-cloud.example:443)", "api.uem-cloud.example:443", false);
        dCard.addView(diagHostInput);
        dCard.addView(makeActionBtn("1. Auditoria TLS 1.3, Certificado X.509 & Pulso HTTPS", "#4F46E5", 38, "tls-audit"));
        dCard.addView(makeActionBtn("2. Benchmark Comparativo de 4 DNS Globais", "#0284C7", 38, "dns-bench"));
        dCard.addView(makeActionBtn("3. Escanear Dispositivos na Rede Wi-Fi Local (/24)", "#059669", 38, "lan-scan"));

        diagOutputText = makeBodyText("Motor compilado Go ARM64 + x86_64 pronto para varredura.", "#6EE7B7");
        diagOutputText.setTypeface(Typeface.MONOSPACE);
        dCard.addView(diagOutputText);
        tab.addView(dCard);

        LinearLayout hCard = makeCard();
        hCard.addView(makeSectionTitle("Abrir Chamado Direto para Suporte TBX Cloud"));
        // Defaults to assigned_user, the same key the dashboard form writes, and
        // submitSupportTicket writes the typed name back to it.
        ticketNameInput = makeInput("Seu nome completo", prefs.getString("assigned_user", ""), false);
        ticketEmailInput = makeInput("Seu e-mail corporativo", prefs.getString("user_email", ""), false);
        ticketSubjectInput = makeInput("Assunto (ex: Duvida UEM / Suporte Plataforma)", "", false);
        ticketDescInput = makeInput("Descreva sua solicitacao...", "", false);
        // Reverses the single-line setting from makeInput so the description can wrap over at
        // least two lines.
        ticketDescInput.setSingleLine(false);
        ticketDescInput.setMinLines(2);
        hCard.addView(ticketNameInput);
        hCard.addView(ticketEmailInput);
        hCard.addView(ticketSubjectInput);
        hCard.addView(ticketDescInput);
        hCard.addView(makeActionBtn("Enviar Chamado Direto (/ajuda)", "#10B981", 40, ""));
        hCard.addView(makeActionBtn("Abrir Central de Ajuda Completa na Web", "#334155", 41, ""));
        tab.addView(hCard);

        LinearLayout tkCard = makeCard();
        tkCard.addView(makeSectionTitle("Meus Protocolos & Manual de Campo Offline"));
        ticketsAndKbBox = new LinearLayout(this);
        ticketsAndKbBox.setOrientation(LinearLayout.VERTICAL);
        tkCard.addView(ticketsAndKbBox);
        tab.addView(tkCard);
        return tab;
    }

    // ── Tab 5: Console Técnico Operador ──
    private LinearLayout buildTechConsoleTab() {
        // The login card is shown only while no technician session is stored (see hasTechToken);
        // techLiveDashboardBox is filled by renderTechDashboardPayload after a successful login or
        // reload.
        LinearLayout tab = new LinearLayout(this);
        tab.setOrientation(LinearLayout.VERTICAL);

        ImageView tBanner = new ImageView(this);
        tBanner.setImageResource(R.drawable.tbx_tech_console_banner);
        tBanner.setAdjustViewBounds(true);
        tBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams bnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bnLp.bottomMargin = dp(10);
        tab.addView(tBanner, bnLp);

        techLoginCard = makeCard();
        techLoginCard.addView(makeSectionTitle("Console Tecnico & Proprietario 24x7 (Login Nativo)"));
        techLoginCard.addView(makeBodyText("Gerencie servidores Windows/Linux/macOS, celulares, chamados e autocura IA diretamente pelo aplicativo:", "#94A3B8"));
        techUserEdit = makeInput("Usuario ou E-mail TBX Cloud", prefs.getString("tech_username", ""), false);
        // Masked input; TechDashUiUpdate clears it after every console result, successful or not.
        techPassEdit = makeInput("Senha do Operador", "", true);
        techTotpEdit = makeInput("Codigo 2FA TOTP (se habilitado)", "", false);
        techLoginCard.addView(techUserEdit);
        techLoginCard.addView(techPassEdit);
        techLoginCard.addView(techTotpEdit);
        techLoginCard.addView(makeActionBtn("Entrar no Console de Operacoes Mobile", "#F59E0B", 50, ""));
        tab.addView(techLoginCard);

        techLiveDashboardBox = new LinearLayout(this);
        techLiveDashboardBox.setOrientation(LinearLayout.VERTICAL);
        tab.addView(techLiveDashboardBox);

        LinearLayout logCard = makeCard();
        logCard.addView(makeSectionTitle("Retorno de Comandos Remotos & Operacoes"));
        techCmdOutputView = makeBodyText("Nenhuma acao remota disparada nesta sessao.", "#6EE7B7");
        techCmdOutputView.setTypeface(Typeface.MONOSPACE);
        logCard.addView(techCmdOutputView);
        tab.addView(logCard);
        return tab;
    }

    /**
     * Counts a stored token as a session only when it is longer than ten characters, so an empty
     * or short value means logged out.
     */
    boolean hasTechToken() {
        String t = prefs.getString("tech_knox_token", "");
        return t != null && t.length() > 10;
    }

    /**
     * Collects a telemetry snapshot, then updates the gauge, chart, header badge, hardware
     * summary, the four local panes and the login card's visibility. Everything sits in one try
     * block, so an exception at any step silently skips the steps after it.
     */
    void refreshAllLocalViews() {
        try {
            JSONObject inv = TbxSystemInspector.collectFullTelemetry(this, false);
            // Defaults apply when the snapshot lacks a key: 95 for score, 100 for battery, 45 and
            // 35 for RAM and storage use.
            int score = inv.optInt("compliance_score", 95);
            int bat = inv.optInt("battery_pct", 100);
            int ramUsed = inv.optInt("ram_used_pct", 45);
            int diskUsed = inv.optInt("storage_used_pct", 35);
            boolean isAdmin = inv.optBoolean("device_admin_active", false);
            boolean isProf = inv.optBoolean("profile_owner_active", false);
            // Precedence is device owner, then work profile, then device admin, then the plain
            // label. Example: with profile owner and admin both true and device owner false, the
            // label is the work-profile one.
            String owner = inv.optBoolean("device_owner_active", false) ? "Device Owner" : (isProf ? "Perfil Trabalho" : (isAdmin ? "DPC Ativo" : "Padrao"));

            radialGauge.updateMetrics(score, bat, ramUsed, diskUsed, owner);
            telemetryChart.setSeries(storeDb.listTelemetrySeries(24));

            int pending = storeDb.countOutbox();
            // A non-empty outbox replaces the online label with the queue size; three pending
            // entries show "FILA OFFLINE (3)".
            headerStatusBadge.setText(pending > 0 ? ("FILA OFFLINE (" + pending + ")") : "v2.70.0 • ONLINE");

            String hwSummary = "Aparelho: " + inv.optString("manufacturer") + " " + inv.optString("model") + "\n" +
                    "Sistema: " + inv.optString("os_version") + " • Patch " + inv.optString("security_patch") + "\n" +
                    "CPU: " + inv.optString("cpu_arch") + " • RAM: " + inv.optLong("ram_free_mb") + "/" + inv.optLong("ram_total_mb") + " MB livres\n" +
                    "Rede: " + inv.optString("network_type") + " (" + inv.optString("local_ip") + ") • ID: " + inv.optString("device_uid");
            hwSummaryText.setText(hwSummary);

            // These panes rebuild their contents from scratch, so calling refresh repeatedly never
            // duplicates rows.
            renderSecurityMtdPane(inv);
            renderManagedPlayPane();
            renderLocationPane();
            renderSupportAndManualPane();

            // After logout removes the token, the next refresh shows the login card again.
            techLoginCard.setVisibility(hasTechToken() ? View.GONE : View.VISIBLE);

        } catch (Exception ignored) {}
    }

    /**
     * Clears the box first, then runs a full security audit on every refresh, onResume included,
     * and reads the last enforcement report from the store with "{}" as default so a missing
     * report parses to an empty object.
     */
    private void renderSecurityMtdPane(JSONObject inv) {
        mtdAndPoliciesBox.removeAllViews();
        try {
            JSONObject mtdReport = TbxMtdSecurityScanner.runFullMtdAudit(this);
            String enfStr = storeDb.getKv("last_enforcement_report", "{}");
            JSONObject enf = new JSONObject(enfStr);

            // MTD Status box
            addKvRow(mtdAndPoliciesBox, "Postura Antimalware (MTD)", mtdReport.optString("posture", "SEGURO"), "SEGURO_BLINDADO".equals(mtdReport.optString("posture")));
            // Passing colour only when the high-risk count is zero.
            addKvRow(mtdAndPoliciesBox, "Apps do Usuario Auditados", mtdReport.optInt("scanned_user_apps") + " pacotes (" + mtdReport.optInt("high_risk_apps") + " risco alto)", mtdReport.optInt("high_risk_apps") == 0);
            addKvRow(mtdAndPoliciesBox, "Proxy / Interceptacao Rede", mtdReport.optBoolean("mitm_proxy_detected") ? "Detectado" : "Limpo (Direto TLS)", !mtdReport.optBoolean("mitm_proxy_detected"));

            // Policies
            addKvRow(mtdAndPoliciesBox, "Administrador DPC do Sistema", inv.optBoolean("device_admin_active") ? "Ativo" : "Pendente (aba Painel)", inv.optBoolean("device_admin_active"));
            addKvRow(mtdAndPoliciesBox, "Criptografia AES do Disco", inv.optBoolean("encrypted") ? "Ativa" : "Inativa", inv.optBoolean("encrypted"));
            addKvRow(mtdAndPoliciesBox, "PIN / Biometria de Tela", inv.optBoolean("screen_lock_enabled") ? "Protegido" : "Exigido", inv.optBoolean("screen_lock_enabled"));
            // The flag is always true, so this row always uses the passing colour; the text alone
            // reflects the report, defaulting to blocked when the key is missing.
            addKvRow(mtdAndPoliciesBox, "Fontes Desconhecidas", enf.optBoolean("unknown_sources_blocked", true) ? "Bloqueadas" : "Liberadas", true);

            // Achados MTD
            JSONArray findings = mtdReport.optJSONArray("findings");
            if (findings != null && findings.length() > 0) {
                mtdAndPoliciesBox.addView(makeSectionTitle("\nAlertas de Pacotes com Permissoes Sensiveis"));
                for (int i = 0; i < findings.length(); i++) {
                    JSONObject f = findings.optJSONObject(i);
                    if (f != null) {
                        mtdAndPoliciesBox.addView(makeBodyText("• " + f.optString("app") + ": " + f.optString("reason"), "#FBBF24"));
                    }
                }
            }

            // Histórico de Auditoria de Comandos (SQLite)
            mtdAndPoliciesBox.addView(makeSectionTitle("\nTrilha Auditavel de Comandos Remotos (SQLite)"));
            // Shows at most eight recent commands, with a placeholder line when the list is empty.
            JSONArray acts = storeDb.listRecentCommands(8);
            if (acts.length() == 0) {
                mtdAndPoliciesBox.addView(makeBodyText("Nenhum comando remoto pendente.", "#64748B"));
            } else {
                for (int i = 0; i < acts.length(); i++) {
                    JSONObject a = acts.optJSONObject(i);
                    if (a != null) {
                        mtdAndPoliciesBox.addView(makeBodyText("• [" + a.optString("executed_at") + "] " + a.optString("summary"), "#CBD5E1"));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The key label takes the free width through weight 1 and the bold value sits at the right;
     * isGreen selects between the two value colours.
     */
    private void addKvRow(LinearLayout parent, String key, String val, boolean isGreen) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView k = makeBodyText(key, "#E2E8F0");
        k.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(k);
        TextView v = makeBodyText(val, isGreen ? "#34D399" : "#FBBF24");
        v.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(v);
        parent.addView(row);
    }

    /**
     * Uses the catalog cached by CloudSyncWorker under cached_managed_apps, or the
     * recommended_apps array of the bundled manual when the cache is empty. Each entry is
     * filtered, checked against installed packages and shown with an open or install button.
     */
    private void renderManagedPlayPane() {
        managedPlayBox.removeAllViews();
        try {
            // Lower-cased and trimmed so matching ignores case and stray spaces; an empty filter
            // shows every entry.
            String filter = appSearchInput != null ? appSearchInput.getText().toString().trim().toLowerCase() : "";
            String cacheJson = storeDb.getKv("cached_managed_apps", "");
            JSONArray arr;
            if (cacheJson == null || cacheJson.isEmpty()) {
                // Fallback de catalogo do manual (assets local)
                JSONObject manual = new JSONObject(readAssetText("tbx_complete_field_manual_ptbr.json"));
                arr = manual.optJSONArray("recommended_apps");
            } else {
                arr = new JSONArray(cacheJson);
            }
            // A manual without recommended_apps, including the "{}" returned when the asset cannot
            // be read, leaves the box empty.
            if (arr == null) return;

            PackageManager pm = getPackageManager();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject app = arr.optJSONObject(i);
                if (app == null) continue;
                String pkg = app.optString("package_name", "");
                // Title falls back from app_title to title to the package name.
                String title = app.optString("app_title", app.optString("title", pkg));
                // An entry passes when the filter appears in either the title or the package name.
                // Example: filter "mail" keeps an entry whose package contains "mail" even if its
                // title does not.
                if (!filter.isEmpty() && !title.toLowerCase().contains(filter) && !pkg.toLowerCase().contains(filter)) {
                    continue;
                }

                String installedVer = "";
                boolean installed = false;
                // getPackageInfo throws when the package is not installed, so installed stays
                // false and the version stays empty.
                try {
                    PackageInfo pi = pm.getPackageInfo(pkg, 0);
                    installed = true;
                    installedVer = pi.versionName != null ? pi.versionName : "";
                } catch (Exception ignored) {}

                // Entries default to AVAILABLE; only FORCE_INSTALLED gets the mandatory label.
                String mode = app.optString("install_mode", "AVAILABLE");

                LinearLayout appRow = new LinearLayout(this);
                appRow.setOrientation(LinearLayout.VERTICAL);
                appRow.setPadding(dp(10), dp(10), dp(10), dp(10));
                GradientDrawable rbg = new GradientDrawable();
                rbg.setColor(Color.parseColor("#090E1A"));
                rbg.setCornerRadius(dp(10));
                rbg.setStroke(dp(1), installed ? Color.parseColor("#059669") : Color.parseColor("#334155"));
                appRow.setBackground(rbg);
                LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                arLp.bottomMargin = dp(8);
                appRow.setLayoutParams(arLp);

                TextView ttl = makeBodyText(title + "  [" + ("FORCE_INSTALLED".equals(mode) ? "Obrigatorio" : "Homologado") + "]", "#FFFFFF");
                appRow.addView(ttl);

                String statusStr = installed ? ("Instalado neste aparelho (v" + installedVer + ") • " + pkg) : ("Disponivel para instalacao • " + pkg);
                TextView sttl = makeBodyText(statusStr, installed ? "#34D399" : "#94A3B8");
                appRow.addView(sttl);

                // Installed apps get code 21 to launch them, others code 22 to open their store
                // page; both pass the package name.
                if (installed) {
                    appRow.addView(makeActionBtn("Abrir Aplicativo", "#059669", 21, pkg));
                } else {
                    appRow.addView(makeActionBtn("Instalar pela Google Play", "#2563EB", 22, pkg));
                }
                managedPlayBox.addView(appRow);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Runs outside any try block of its own, so an exception here ends refreshAllLocalViews
     * through that method's catch.
     */
    private void renderLocationPane() {
        boolean gpsOk = TbxLocationTracker.hasLocationPermission(this);
        Location lastLoc = TbxLocationTracker.getBestLastKnownLocation(this);
        // Up to 25 trail points are drawn in either branch, even before a position fix exists.
        JSONArray crumbs = storeDb.listBreadcrumbs(25);

        // Without permission or a last known fix, the map is drawn in its inactive state at fixed
        // fallback coordinates, and the text tells which of the two conditions applies.
        if (!gpsOk || lastLoc == null) {
            geoMapCanvas.updatePosition(false, -26.91940, -49.06610, "Permissao ou Sinal Pendente", crumbs);
            locationLiveText.setText(!gpsOk ? "Permissao de GPS pendente. Toque no botao verde abaixo para ativar o radar e as cercas virtuais." : "Permissao concedida. Aguardando fixacao de satelites GPS / Wi-Fi...");
        } else {
            double lat = lastLoc.getLatitude();
            double lng = lastLoc.getLongitude();
            String cercaTxt = TbxLocationTracker.evaluateCachedGeofenceSummary(storeDb, lat, lng);
            geoMapCanvas.updatePosition(true, lat, lng, cercaTxt, crumbs);
            // String.format uses the default locale, so the decimal separator follows the device
            // language; accuracy is rounded to whole metres.
            locationLiveText.setText("Coordenadas: " + String.format("%.5f, %.5f", lat, lng) + " • Precisao: " + Math.round(lastLoc.getAccuracy()) + "m (" + lastLoc.getProvider() + ")\n" + cercaTxt + " • Pontos na trilha: " + crumbs.length());
        }
    }

    /**
     * Lists up to six locally saved tickets, then every guide from the bundled manual, which is
     * read and parsed again on each refresh; a parse failure drops only the guides.
     */
    private void renderSupportAndManualPane() {
        ticketsAndKbBox.removeAllViews();
        JSONArray tkts = storeDb.listTickets(6);
        if (tkts.length() > 0) {
            for (int i = 0; i < tkts.length(); i++) {
                JSONObject t = tkts.optJSONObject(i);
                if (t != null) {
                    TextView tv = makeBodyText("• " + t.optString("protocol") + " — " + t.optString("subject") + " (" + t.optString("created_at") + ")", "#34D399");
                    ticketsAndKbBox.addView(tv);
                }
            }
        }

        try {
            JSONObject manual = new JSONObject(readAssetText("tbx_complete_field_manual_ptbr.json"));
            JSONArray guides = manual.optJSONArray("guides");
            if (guides != null) {
                for (int i = 0; i < guides.length(); i++) {
                    JSONObject g = guides.optJSONObject(i);
                    if (g == null) continue;
                    TextView cat = makeBodyText("\n[" + g.optString("category") + "] " + g.optString("title"), "#38BDF8");
                    cat.setTypeface(Typeface.DEFAULT_BOLD);
                    ticketsAndKbBox.addView(cat);
                    ticketsAndKbBox.addView(makeBodyText(g.optString("body"), "#CBD5E1"));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Rejoins lines with '\n', so the result ends with a newline; any failure to open or read
     * returns "{}", which callers parse into an empty object.
     */
    private String readAssetText(String assetName) {
        try (InputStream is = getAssets().open(assetName); BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Single dispatcher for every action button; codes 51 to 55 come from buttons built by
     * renderTechDashboardPayload, and codes without a branch do nothing.
     */
    void handleUiAction(int code, String extra) {
        if (code == 10) {
            // Opens the system device-admin activation screen for the agent's receiver with an
            // explanation text; when the user comes back, onResume refreshes the views.
            ComponentName cn = TbxDeviceAdminReceiver.getComponentName(this);
            Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
            i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Ativa bloqueio remoto antifurto, politicas corporativas e protecao LGPD.");
            startActivityForResult(i, 301);
        } else if (code == 11) {
            try {
                // Starting the work-profile provisioning flow throws when no activity can handle
                // it; the catch reports this with a toast.
                Intent i = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
                i.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, TbxDeviceAdminReceiver.getComponentName(this));
                startActivityForResult(i, 302);
            } catch (Exception e) {
                Toast.makeText(this, "Perfil de trabalho ja ativo ou gerenciado pelo sistema.", Toast.LENGTH_LONG).show();
            }
        } else if (code == 12) {
            triggerFullCloudSync(true);
        } else if (code == 13) {
            // Saves both dashboard fields, plays the chime and syncs so the server receives the
            // new link data.
            prefs.edit().putString("enrollment_token", tokenInput.getText().toString().trim()).putString("assigned_user", userInput.getText().toString().trim()).apply();
            playSubtleChime();
            triggerFullCloudSync(true);
        } else if (code == 14) {
            checkOtaUpdateNow();
        } else if (code == 18) {
            refreshAllLocalViews();
            playSubtleChime();
            Toast.makeText(this, "Auditoria MTD Antimalware atualizada!", Toast.LENGTH_SHORT).show();
        } else if (code == 20) {
            // Re-renders immediately with the current filter from cached data, then syncs; the
            // sync's completion refreshes the pane again from the new cache.
            renderManagedPlayPane();
            triggerFullCloudSync(true);
        } else if (code == 21) {
            // getLaunchIntentForPackage returns null for packages without a launcher activity, in
            // which case nothing happens.
            Intent li = getPackageManager().getLaunchIntentForPackage(extra);
            if (li != null) startActivity(li);
        } else if (code == 22) {
            try {
                // Tries the store app first; if no activity handles that URI, the exception sends
                // the user to the web page instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + extra)));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + extra)));
            }
        } else if (code == 30) {
            // Request code 202 is the one onRequestPermissionsResult answers with a location sync.
            requestPermissions(new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" }, 202);
        } else if (code == 31) {
            syncLocationNow();
        } else if (code == 32) {
            startActivity(new Intent(this, LostModeActivity.class));
        } else if (code == 38) {
            runNetSecDiagNow(extra);
        } else if (code == 40) {
            submitSupportTicket();
        } else if (code == 41) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.uem-cloud.example/ajuda")));
        } else if (code == 50) {
            performTechConsoleLogin();
        } else if (code == 51) {
            loadTechConsoleLive();
        } else if (code == 52) {
            // Dropping the token and refreshing makes hasTechToken false, so the login card shows
            // again and the live dashboard is gone.
            prefs.edit().remove("tech_knox_token").apply();
            techLiveDashboardBox.removeAllViews();
            refreshAllLocalViews();
        } else if (code == 53) {
            runTechAiSelfHeal();
        } else if (code == 54) {
            showEndpointActionDialog(extra);
        } else if (code == 55) {
            showTicketReplyDialog(extra);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshAllLocalViews();
        if (requestCode == 202) {
            syncLocationNow();
        }
    }

    /**
     * Shows a progress line and starts a new worker thread on every call.
     */
    void triggerFullCloudSync(boolean fullInv) {
        syncResultText.setText("Sincronizando via TLS 1.3...");
        new Thread(new CloudSyncWorker(this, fullInv)).start();
    }

    /**
     * Performs the check-in, then separately fetches the public managed catalog, caching it only
     * when it contains an apps array; catalog failures are ignored so the check-in result is still
     * posted.
     */
    static final class CloudSyncWorker implements Runnable {
        private final MainActivity act;
        private final boolean fullInv;
        CloudSyncWorker(MainActivity a, boolean f) { act=a; fullInv=f; }
        @Override
        public void run() {
            JSONObject resp = TbxHttpClient.performFullUemCheckin(act, act.storeDb, fullInv);
            try {
                String baseUrl = TbxHttpClient.getApiBase(act);
                JSONObject catObj = TbxHttpClient.getJson(baseUrl + "/tbx/public/uem-managed-catalog/", null);
                JSONArray apps = catObj.optJSONArray("apps");
                if (apps != null) {
                    act.storeDb.putKv("cached_managed_apps", apps.toString());
                }
            } catch (Exception ignored) {}
            act.uiHandler.post(new SyncUiComplete(act, resp));
        }
    }

    static final class SyncUiComplete implements Runnable {
        private final MainActivity act;
        private final JSONObject resp;
        SyncUiComplete(MainActivity a, JSONObject r) { act=a; resp=r; }
        @Override
        public void run() {
            // ok true shows the asset tag and compliance summary with defaults; anything else
            // shows the offline text. The refresh that follows re-renders the app list from the
            // catalog cached by the worker.
            if (resp.optBoolean("ok", false)) {
                act.syncResultText.setText("Sincronizado • CMDB: " + resp.optString("cmdb_asset_tag", "Ativo") + " • " + resp.optString("compliance_summary", "Conforme"));
            } else {
                act.syncResultText.setText("Modo Offline Resiliente • Dados protegidos no SQLite local.");
            }
            act.refreshAllLocalViews();
        }
    }

    /**
     * The worker calls the location tracker with the store, and the completion refreshes the views
     * and shows a toast.
     */
    void syncLocationNow() {
        locationLiveText.setText("Atualizando posicao GPS no radar...");
        new Thread(new LocationSyncWorker(this)).start();
    }

    static final class LocationSyncWorker implements Runnable {
        private final MainActivity act;
        LocationSyncWorker(MainActivity a) { act=a; }
        @Override
        public void run() {
            JSONObject res = TbxLocationTracker.syncLocationPing(act, act.storeDb);
            act.uiHandler.post(new LocationUiComplete(act, res));
        }
    }

    static final class LocationUiComplete implements Runnable {
        private final MainActivity act;
        private final JSONObject res;
        LocationUiComplete(MainActivity a, JSONObject r) { act=a; res=r; }
        @Override
        public void run() {
            act.refreshAllLocalViews();
            // On success the toast names the fence, defaulting to "Mapa"; on failure it shows the
            // returned reason or a generic GPS hint.
            String msg = res.optBoolean("ok", false) ? ("Posicao atualizada (" + res.optString("fence_name", "Mapa") + ")") : res.optString("reason", "Verifique o GPS");
            Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Integrity check runs off the UI thread; its completion writes to the same status line the
     * cloud sync uses.
     */
    void checkOtaUpdateNow() {
        syncResultText.setText("Verificando assinatura SHA-256 no servidor...");
        new Thread(new OtaCheckWorker(this)).start();
    }

    static final class OtaCheckWorker implements Runnable {
        private final MainActivity act;
        OtaCheckWorker(MainActivity a) { act=a; }
        @Override
        public void run() {
            JSONObject res = TbxOtaSelfUpdater.checkServerApkIntegrity(act);
            act.uiHandler.post(new OtaUiComplete(act, res));
        }
    }

    static final class OtaUiComplete implements Runnable {
        private final MainActivity act;
        private final JSONObject result;
        OtaUiComplete(MainActivity a, JSONObject r) { act=a; result=r; }
        @Override
        public void run() {
            if (result.optBoolean("ok", false)) {
                String hash = result.optString("remote_sha256", "");
                // Hashes longer than 16 characters are cut to their first 16 plus "..."; a
                // 64-character hex digest therefore shows 16 characters, while shorter values show
                // in full.
                act.syncResultText.setText("Canal OTA Verificado • v" + result.optString("installed_version") + " • SHA-256: " + (hash.length() > 16 ? hash.substring(0, 16) + "..." : hash));
                act.playSubtleChime();
            } else {
                act.syncResultText.setText("Canal OTA indisponivel sem internet.");
            }
        }
    }

    /**
     * An empty or null mode falls back to tls-audit; lan-scan targets the device's own IPv4
     * address, and the other modes use the host field.
     */
    void runNetSecDiagNow(String mode) {
        if (mode == null || mode.isEmpty()) mode = "tls-audit";
        String target;
        if ("lan-scan".equals(mode)) {
            target = TbxSystemInspector.resolveLocalIpv4();
        } else {
            target = diagHostInput.getText().toString().trim();
        }
        diagOutputText.setText("Executando motor nativo Go ARM64 (" + mode + " -> " + target + ")...");
        new Thread(new NetDiagWorker(this, mode, target)).start();
    }

    /**
     * Runs the diagnostic engine with the captured mode and host, then posts the raw text result.
     */
    static final class NetDiagWorker implements Runnable {
        private final MainActivity act;
        private final String mode, host;
        NetDiagWorker(MainActivity a, String m, String h) { act=a; mode=m; host=h; }
        @Override
        public void run() {
            String out = TbxNetSecDiagEngine.runHyperCoreGoEngine(act, mode, host);
            act.uiHandler.post(new NetDiagUiComplete(act, out));
        }
    }

    /**
     * Replaces the diagnostic output with the engine's text unchanged and plays the chime.
     */
    static final class NetDiagUiComplete implements Runnable {
        private final MainActivity act;
        private final String txt;
        NetDiagUiComplete(MainActivity a, String t) { act=a; txt=t; }
        @Override
        public void run() {
            act.diagOutputText.setText(txt);
            act.playSubtleChime();
        }
    }

    /**
     * Name, e-mail and subject are required, description is optional; name and e-mail are saved to
     * prefs before sending, which also overwrites assigned_user shown on the dashboard form.
     */
    void submitSupportTicket() {
        String name = ticketNameInput.getText().toString().trim();
        String email = ticketEmailInput.getText().toString().trim();
        String subj = ticketSubjectInput.getText().toString().trim();
        String desc = ticketDescInput.getText().toString().trim();
        if (name.isEmpty() || email.isEmpty() || subj.isEmpty()) {
            Toast.makeText(this, "Preencha nome, e-mail e assunto.", Toast.LENGTH_SHORT).show();
            return;
        }
        prefs.edit().putString("assigned_user", name).putString("user_email", email).apply();
        new Thread(new TicketSubmitWorker(this, name, email, subj, desc)).start();
    }

    /**
     * Starts with an offline placeholder protocol. If building or posting the request throws, the
     * ticket is queued in the outbox with its path and a pending entry is saved locally, so the
     * toast then shows the placeholder.
     */
    static final class TicketSubmitWorker implements Runnable {
        private final MainActivity act;
        private final String name, email, subj, desc;
        TicketSubmitWorker(MainActivity a, String n, String e, String s, String d) { act=a; name=n; email=e; subj=s; desc=d; }
        @Override
        public void run() {
            String proto = "FILA-OFFLINE";
            try {
                JSONObject payload = new JSONObject();
                payload.put("action", "open_ticket");
                payload.put("company_name", "Mobile (" + TbxSystemInspector.resolveDeviceUid(act) + ")");
                payload.put("requester_name", name);
                payload.put("requester_email", email);
                payload.put("category", "suporte_mobile_uem");
                payload.put("priority", "normal");
                payload.put("subject", subj);
                // An empty description is replaced by the subject in the online request.
                payload.put("description", desc.isEmpty() ? subj : desc);

                String baseUrl = TbxHttpClient.getApiBase(act);
                JSONObject resp = TbxHttpClient.postJson(baseUrl + "/tbx/public/tbx-help-center/", payload, null);
                // Uses the server's protocol when present, otherwise a fixed success label, and
                // saves the ticket locally under that value.
                proto = resp.optString("protocol", "TBX-SUP-OK");
                act.storeDb.saveTicket(proto, "TBX Help Center", subj, "aberto");
            } catch (Exception e) {
                // The queued payload carries only action, name, e-mail, subject and the raw
                // description, fewer fields than the online request.
                try {
                    JSONObject outbox = new JSONObject();
                    outbox.put("action", "open_ticket");
                    outbox.put("requester_name", name);
                    outbox.put("requester_email", email);
                    outbox.put("subject", subj);
                    outbox.put("description", desc);
                    act.storeDb.enqueueOutbox("/tbx/public/tbx-help-center/", outbox.toString());
                    act.storeDb.saveTicket("PENDENTE-REDE", "Fila SQLite", subj, "aguardando_conexao");
                } catch (Exception ignored2) {}
            }
            // Posted on both paths, so the form is cleared and the toast shows whichever protocol
            // was reached.
            act.uiHandler.post(new TicketUiComplete(act, proto));
        }
    }

    static final class TicketUiComplete implements Runnable {
        private final MainActivity act;
        private final String proto;
        TicketUiComplete(MainActivity a, String p) { act=a; proto=p; }
        @Override
        public void run() {
            // Subject and description are cleared while name and e-mail stay for the next ticket;
            // the refresh lists the new local ticket.
            act.ticketSubjectInput.setText("");
            act.ticketDescInput.setText("");
            act.refreshAllLocalViews();
            act.playSubtleChime();
            Toast.makeText(act, "Protocolo registrado: " + proto, Toast.LENGTH_LONG).show();
        }
    }

    // Console Cliente TI Actions
    void performTechConsoleLogin() {
        // Username is trimmed but the password is used exactly as typed; the TOTP code is optional
        // and sent only when filled in.
        String u = techUserEdit.getText().toString().trim();
        String p = techPassEdit.getText().toString();
        String t = techTotpEdit.getText().toString().trim();
        if (u.isEmpty() || p.isEmpty()) {
            Toast.makeText(this, "Informe usuario e senha da plataforma.", Toast.LENGTH_SHORT).show();
            return;
        }
        techCmdOutputView.setText("Autenticando operador no Control Plane TBX Cloud...");
        new Thread(new TechLoginWorker(this, u, p, t)).start();
    }

    /**
     * Posts the credentials to the login endpoint; on a token, stores the session and loads the
     * console dashboard with it, and an empty token yields the TOTP prompt message.
     */
    static final class TechLoginWorker implements Runnable {
        private final MainActivity act;
        private final String user, pass, totp;
        TechLoginWorker(MainActivity a, String u, String p, String t) { act=a; user=u; pass=p; totp=t; }
        @Override
        public void run() {
            try {
                String base = TbxHttpClient.getApiBase(act);
                JSONObject req = new JSONObject();
                req.put("username", user);
                req.put("password", pass);
                // The twofactor field is left out entirely when no code was entered.
                if (!totp.isEmpty()) req.put("twofactor", totp);
                JSONObject res = TbxHttpClient.postJson(base + "/login/", req, null);
                String tok = res.optString("token", "");
                if (!tok.isEmpty()) {
                    // The session is saved before the dashboard request, so it persists even if
                    // that request then fails; the username comes from the response, falling back
                    // to what was typed.
                    act.prefs.edit().putString("tech_knox_token", tok).putString("tech_username", res.optString("username", user)).apply();
                    JSONObject dash = TbxHttpClient.getJson(base + "/tbx/v126/mobile-tech-console/", tok);
                    act.uiHandler.post(new TechDashUiUpdate(act, dash, "Sessao tecnica iniciada com sucesso!"));
                } else {
                    act.uiHandler.post(new TechDashUiUpdate(act, null, "Informe o codigo 2FA TOTP de 6 digitos."));
                }
            } catch (Exception e) {
                act.uiHandler.post(new TechDashUiUpdate(act, null, "Falha de autenticacao: verifique credenciais / 2FA."));
            }
        }
    }

    /**
     * Does nothing when no session token is stored.
     */
    void loadTechConsoleLive() {
        String tok = prefs.getString("tech_knox_token", "");
        if (tok == null || tok.isEmpty()) return;
        techCmdOutputView.setText("Carregando frota, chamados e alertas ao vivo...");
        new Thread(new TechLoadWorker(this, tok)).start();
    }

    static final class TechLoadWorker implements Runnable {
        private final MainActivity act;
        private final String tok;
        TechLoadWorker(MainActivity a, String t) { act=a; tok=t; }
        @Override
        public void run() {
            try {
                String base = TbxHttpClient.getApiBase(act);
                JSONObject dash = TbxHttpClient.getJson(base + "/tbx/v126/mobile-tech-console/", tok);
                act.uiHandler.post(new TechDashUiUpdate(act, dash, "Frota e filas sincronizadas ao vivo."));
            } catch (Exception e) {
                act.uiHandler.post(new TechDashUiUpdate(act, null, "Sessao expirada ou sem conexao (" + e.getMessage() + ")."));
            }
        }
    }

    /**
     * Sends only the action name; target, option and text are empty, and the worker adds no extra
     * fields for this action.
     */
    void runTechAiSelfHeal() {
        String tok = prefs.getString("tech_knox_token", "");
        techCmdOutputView.setText("Disparando varredura de Autocura IA na frota...");
        new Thread(new TechPostActionWorker(this, tok, "run_ai_selfheal", "", "", "")).start();
    }

    /**
     * Splits only on the first '|'. Example: "A1|srv" gives uid A1 and host srv; a value without
     * '|' uses the uid as host. options and cmds are parallel arrays, so the tapped index selects
     * the command key.
     */
    void showEndpointActionDialog(String extraData) {
        // extraData formato: "asset_uid|hostname"
        String[] parts = extraData.split("\\|", 2);
        String uid = parts[0];
        String host = parts.length > 1 ? parts[1] : uid;
        
        String[] options = {"Diagnostico Rapido (Sistema / Rede / Disco)", "Bloquear Tela Imediatamente", "Limpar Cache / Arquivos Temporarios", "Renovar Cache DNS", "Ativar Modo Perdido (Celulares)", "Reiniciar Equipamento (30s)"};
        String[] cmds = {"quick_diag", "lock_screen", "clean_temp", "flush_dns", "lost_mode", "reboot"};
        
        new AlertDialog.Builder(this)
            .setTitle("Acao Remota: " + host)
            .setItems(options, new EndpointDialogClick(this, uid, cmds))
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Maps the tapped item index to its command key and sends it with the stored session token on
     * a worker thread.
     */
    static final class EndpointDialogClick implements DialogInterface.OnClickListener {
        private final MainActivity act;
        private final String uid;
        private final String[] cmds;
        EndpointDialogClick(MainActivity a, String u, String[] c) { act=a; uid=u; cmds=c; }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Guards against indexes outside the command array before reading it.
            if (which >= 0 && which < cmds.length) {
                String tok = act.prefs.getString("tech_knox_token", "");
                String chosen = cmds[which];
                act.techCmdOutputView.setText("Executando '" + chosen + "' em " + uid + "...");
                new Thread(new TechPostActionWorker(act, tok, "run_endpoint_cmd", uid, chosen, "")).start();
            }
        }
    }

    /**
     * Both buttons share the same EditText; the positive button replies and resolves, the neutral
     * one only replies.
     */
    void showTicketReplyDialog(String protocol) {
        EditText edit = makeInput("Digite a resposta tecnica ao cliente...", "", false);
        new AlertDialog.Builder(this)
            .setTitle("Responder " + protocol)
            .setView(edit)
            .setPositiveButton("Responder & Resolver", new TicketReplyDialogClick(this, protocol, edit, true))
            .setNeutralButton("Apenas Responder", new TicketReplyDialogClick(this, protocol, edit, false))
            .setNegativeButton("Cancelar", null)
            .show();
    }

    static final class TicketReplyDialogClick implements DialogInterface.OnClickListener {
        private final MainActivity act;
        private final String proto;
        private final EditText input;
        private final boolean resolve;
        TicketReplyDialogClick(MainActivity a, String p, EditText e, boolean r) { act=a; proto=p; input=e; resolve=r; }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String txt = input.getText().toString().trim();
            // An empty reply is dropped silently and the dialog still closes.
            if (txt.isEmpty()) return;
            String tok = act.prefs.getString("tech_knox_token", "");
            // The resolve flag travels as "1" or "0" through the option slot and is turned back
            // into a boolean in the worker.
            new Thread(new TechPostActionWorker(act, tok, "reply_ticket", proto, resolve?"1":"0", txt)).start();
        }
    }

    /**
     * Builds the request from the action name, adding asset and command fields for endpoint
     * commands or protocol, resolve flag and text for ticket replies, then posts it and reloads
     * the dashboard so the view reflects the change.
     */
    static final class TechPostActionWorker implements Runnable {
        private final MainActivity act;
        private final String tok, action, target, option, text;
        TechPostActionWorker(MainActivity a, String t, String n, String trg, String o, String x) {
            act=a; tok=t; action=n; target=trg; option=o; text=x;
        }
        @Override
        public void run() {
            try {
                String base = TbxHttpClient.getApiBase(act);
                JSONObject req = new JSONObject();
                req.put("action", action);
                if ("run_endpoint_cmd".equals(action)) {
                    req.put("asset_uid", target);
                    req.put("cmd_key", option);
                } else if ("reply_ticket".equals(action)) {
                    req.put("protocol", target);
                    req.put("resolve", "1".equals(option));
                    req.put("reply_text", text);
                }
                JSONObject res = TbxHttpClient.postJson(base + "/tbx/v126/mobile-tech-console/", req, tok);
                JSONObject dash = TbxHttpClient.getJson(base + "/tbx/v126/mobile-tech-console/", tok);
                
                // The message prefers the response's output, then its status, then a generic
                // success text.
                String okMsg = res.optString("output", res.optString("status", "Operacao concluida com sucesso!"));
                act.uiHandler.post(new TechDashUiUpdate(act, dash, okMsg));
            } catch (Exception e) {
                act.uiHandler.post(new TechDashUiUpdate(act, null, "Erro ao executar acao: " + e.getMessage()));
            }
        }
    }

    /**
     * Always clears the password field and shows the message; the dashboard is rebuilt only when a
     * payload is present and reports ok true.
     */
    static final class TechDashUiUpdate implements Runnable {
        private final MainActivity act;
        private final JSONObject dash;
        private final String msg;
        TechDashUiUpdate(MainActivity a, JSONObject d, String m) { act=a; dash=d; msg=m; }
        @Override
        public void run() {
            act.techPassEdit.setText("");
            act.techCmdOutputView.setText(msg);
            // A null payload, as in every failure path, leaves the current dashboard in place.
            if (dash != null && dash.optBoolean("ok", false)) {
                act.renderTechDashboardPayload(dash);
                act.playSubtleChime();
            }
        }
    }

    /**
     * Rebuilds the live dashboard from scratch: status card with KPIs when present and session
     * buttons, then fleet and ticket cards when their arrays are non-empty.
     */
    void renderTechDashboardPayload(JSONObject dash) {
        techLiveDashboardBox.removeAllViews();
        // With the session now stored, this refresh hides the login card.
        refreshAllLocalViews();

        JSONObject kpis = dash.optJSONObject("kpis");
        LinearLayout statusCard = makeCard();
        statusCard.addView(makeSectionTitle("Console Operacional Ativo (" + prefs.getString("tech_username", "Operador") + ")"));
        if (kpis != null) {
            statusCard.addView(makeBodyText("Frota Total: " + kpis.optInt("total_fleet") + " (" + kpis.optInt("online_agents") + " servidores/PCs online • " + kpis.optInt("mobile_devices") + " celulares)\nChamados Abertos: " + kpis.optInt("open_tickets") + " • Alertas Pendentes: " + kpis.optInt("unresolved_alerts"), "#34D399"));
        }
        statusCard.addView(makeActionBtn("Atualizar Frota & Filas Ao Vivo", "#0284C7", 51, ""));
        statusCard.addView(makeActionBtn("Disparar Ciclo de Autocura IA na Frota", "#059669", 53, ""));
        statusCard.addView(makeActionBtn("Encerrar Sessao Tecnica neste Aparelho", "#475569", 52, ""));
        techLiveDashboardBox.addView(statusCard);

        JSONArray fleet = dash.optJSONArray("fleet");
        if (fleet != null && fleet.length() > 0) {
            LinearLayout fCard = makeCard();
            fCard.addView(makeSectionTitle("Equipamentos Gerenciados (Toque p/ Comando Remoto)"));
            // Shows at most 18 devices; a fleet of 40 yields 18 buttons.
            int limit = Math.min(18, fleet.length());
            for (int i = 0; i < limit; i++) {
                JSONObject item = fleet.optJSONObject(i);
                if (item == null) continue;
                String uid = item.optString("asset_uid");
                String host = item.optString("hostname");
                String st = item.optString("status");
                // Status is upper-cased for the label and compared case-insensitively with
                // "online" to pick the button colour; the extra "uid|host" is later split by
                // showEndpointActionDialog.
                fCard.addView(makeActionBtn("[" + st.toUpperCase() + "] " + host + " • " + item.optString("platform").toUpperCase(), 
                        "online".equalsIgnoreCase(st) ? "#1E293B" : "#3B1D2A", 54, uid + "|" + host));
            }
            techLiveDashboardBox.addView(fCard);
        }

        JSONArray tickets = dash.optJSONArray("tickets");
        if (tickets != null && tickets.length() > 0) {
            LinearLayout tcCard = makeCard();
            tcCard.addView(makeSectionTitle("Fila de Chamados & Suporte TBX (Toque p/ Responder)"));
            // Shows at most ten tickets, each button passing its protocol to
            // showTicketReplyDialog.
            int lim = Math.min(10, tickets.length());
            for (int i = 0; i < lim; i++) {
                JSONObject t = tickets.optJSONObject(i);
                if (t != null) {
                    String proto = t.optString("protocol");
                    tcCard.addView(makeActionBtn(proto + " • " + t.optString("subject"), "#0F3D3E", 55, proto));
                }
            }
            techLiveDashboardBox.addView(tcCard);
        }
    }

}
