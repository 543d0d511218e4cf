/*
 * Talks JSON over HTTP to a configurable API base and drives the device check-in cycle. getApiBase
 * reads the base URL from private preferences. getJson and postJson open one connection per call,
 * send the optional token, and either parse the body into a JSONObject or throw for statuses
 * outside 200–399. performFullUemCheckin records a local telemetry sample, drains up to ten queued
 * outbox rows through flushOfflineOutbox, posts fresh telemetry, caches parts of the reply and
 * hands policy and commands to the enforcer. If that post never succeeds, the telemetry is queued
 * for a later drain instead.
 */
package br.com.renvetro.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxHttpClient {
    /**
     * TbxLocationTracker opens the same preference file through this constant, so renaming it
     * moves both readers.
     */
    public static final String PREFS_NAME = "tbx_cloud_mobile_prefs";
    public static final String DEFAULT_API = "https://api.mobile-mgmt.example";

    public static String getApiBase(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String base = prefs.getString("api_url", DEFAULT_API);
        // A missing or blank value falls back to the default, so the result is never null or empty
        // and callers can append a path that starts with "/".
        if (base == null || base.trim().isEmpty()) {
            return DEFAULT_API;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    public static JSONObject getJson(String urlPath, String authToken) throws Exception {
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Timeouts are in milliseconds: 9 s here for GET, while postJson uses 11 s.
        conn.setConnectTimeout(9000);
        conn.setReadTimeout(9000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TBXCloudSuperApp/2.60.0 AndroidNative");

        if (authToken != null && !authToken.isEmpty()) {
            // The header is sent only for a non-empty token. With null, the request goes out
            // without Authorization.
            conn.setRequestProperty("Authorization", "Token " + authToken);
        }

        // getResponseCode sends the request; bodies for 200–399 come from the input stream, the
        // rest from the error stream, which can be null and is then read as "{}".
        int status = conn.getResponseCode();
        String body = readStream(status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream());
        conn.disconnect();

        if (status < 200 || status >= 400) {
            // This message carries the server body, while postJson's message has only the status.
            throw new RuntimeException("HTTP " + status + ": " + body);
        }
        // A body that is not a JSON object, such as an array, makes the JSONObject constructor
        // throw.
        return new JSONObject(body);
    }

    public static JSONObject postJson(String urlPath, JSONObject payload, String authToken) throws Exception {
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(11000);
        conn.setReadTimeout(11000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TBXCloudSuperApp/2.60.0 AndroidNative");

        if (authToken != null && !authToken.isEmpty()) {
            conn.setRequestProperty("Authorization", "Token " + authToken);
        }

        // The payload is encoded as UTF-8 bytes to match the charset declared in Content-Type.
        byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(payloadBytes);
        }

        int status = conn.getResponseCode();
        String body = readStream(status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream());
        conn.disconnect();

        if (status < 200 || status >= 400) {
            throw new RuntimeException("HTTP " + status);
        }
        return new JSONObject(body);
    }

    private static String readStream(InputStream is) throws Exception {
        // A null stream or an empty body yields "{}" so callers can still parse it; lines are
        // joined without their breaks, which JSON does not need.
        if (is == null) return "{}";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.length() == 0 ? "{}" : builder.toString();
    }

    public static void flushOfflineOutbox(Context ctx, TbxOfflineStoreDb db) {
        try {
            String apiBase = getApiBase(ctx);
            // At most ten rows are handled per call; the rest wait for a later drain.
            JSONArray queue = db.peekOutbox(10);
            for (int i = 0; i < queue.length(); i++) {
                JSONObject item = queue.optJSONObject(i);
                if (item == null) continue;
                // Rows without a positive id are posted but never deleted, so they are sent again
                // on every drain.
                long rowId = item.optLong("id", -1);
                String endpoint = item.optString("endpoint", "");
                String payloadStr = item.optString("payload_json", "{}");
                JSONObject payload = new JSONObject(payloadStr);

                // Queued endpoints are paths joined to the current base and are sent with no
                // token. Any failure jumps to the outer catch and ends the drain, so the failing
                // row and every later one stay queued while earlier rows are already deleted.
                postJson(apiBase + endpoint, payload, null);
                if (rowId > 0) {
                    db.deleteOutboxId(rowId);
                }
            }
        } catch (Exception ignored) {}
    }

    public static JSONObject performFullUemCheckin(Context ctx, TbxOfflineStoreDb db, boolean fullInventory) {
        String apiBase = getApiBase(ctx);
        JSONObject telemetry = TbxSystemInspector.collectFullTelemetry(ctx, fullInventory);
        
        // Record telemetry sample locally
        int score = telemetry.optInt("compliance_score", 95);
        // The sample is written before any network call, so it is kept even offline; missing
        // fields default to 95, 100, 45 and 30.0.
        int bat = telemetry.optInt("battery_pct", 100);
        int ram = telemetry.optInt("ram_used_pct", 45);
        double temp = telemetry.optDouble("battery_temp_c", 30.0);
        db.recordTelemetrySample(score, bat, ram, temp);

        // resp stays null until the post succeeds, which is how the catch tells a delivered
        // check-in from a failed one.
        JSONObject resp = null;
        try {
            // Drain pending queue first
            flushOfflineOutbox(ctx, db);
            
            // Post live telemetry
            resp = postJson(apiBase + "/tbx/uem/mobile/checkin/", telemetry, null);
            
            // Cache server parameters locally
            db.putKv("last_checkin_resp", resp.toString());
            // flushOfflineOutbox catches its own exceptions, so a failed drain does not stop the
            // live post above.
            JSONObject policy = resp.optJSONObject("active_policy");
            JSONArray managedApps = resp.optJSONArray("managed_apps");
            JSONArray geofences = resp.optJSONArray("geofences");
            
            // Each cache key is written only when the reply has that field, so an older cached
            // value survives a reply that omits it.
            if (policy != null) db.putKv("cached_policy", policy.toString());
            if (managedApps != null) db.putKv("cached_managed_apps", managedApps.toString());
            if (geofences != null) db.putKv("cached_geofences", geofences.toString());

            // Apply Native Enforcements
            JSONObject report = TbxPolicyEnforcer.applyServerPolicy(ctx, policy, managedApps);
            // applyServerPolicy is called even when policy or managedApps are null in the reply,
            // and its report is stored as JSON.
            db.putKv("last_enforcement_report", report.toString());

            // Execute remote pending commands from server
            JSONArray commands = resp.optJSONArray("commands");
            // Commands run in server order, and null entries are skipped.
            if (commands != null) {
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject cmd = commands.optJSONObject(i);
                    if (cmd != null) {
                        TbxPolicyEnforcer.executeRemoteCommand(ctx, cmd, db);
                    }
                }
            }

            return resp;
        } catch (Exception e) {
            // Delivered check-in: a later step failed, so nothing is queued again
            if (resp != null) return resp;
            // Check-in failed -> queue telemetry in offline outbox
            db.enqueueOutbox("/tbx/uem/mobile/checkin/", telemetry.toString());
            // The failure is returned as a value rather than thrown; when the exception message is
            // null, org.json's put removes the error key instead of storing it.
            JSONObject error = new JSONObject();
            try {
                error.put("ok", false);
                error.put("offline_queued", true);
                error.put("error", e.getMessage());
            } catch (Exception ignored) {}
            return error;
        }
    }
}
