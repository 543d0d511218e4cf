/*
 * The agent's local SQLite store: key-value cache, offline outbox, telemetry series, GPS
 * breadcrumbs, remote-command audit trail and help-desk tickets. Every instance opens the same
 * database file; values are always bound as parameters. Times are stored as readable local
 * date-times ("yyyy-MM-dd HH:mm:ss").
 */
package br.com.renvetro.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxOfflineStoreDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "tbx_uem_offline_store.db";
    private static final int DB_VERSION = 1;

    public TbxOfflineStoreDb(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        // Several threads (sync, watchdog, location, tickets) open their own instance at once.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv_store (k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT NOT NULL, payload_json TEXT NOT NULL, created_at TEXT)");
        db.execSQL("CREATE TABLE telemetry (id INTEGER PRIMARY KEY AUTOINCREMENT, compliance_score INTEGER, battery_pct INTEGER, ram_used_pct INTEGER, battery_temp_c REAL, recorded_at TEXT)");
        db.execSQL("CREATE TABLE breadcrumbs (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL, lng REAL, recorded_at TEXT)");
        db.execSQL("CREATE TABLE command_log (id INTEGER PRIMARY KEY AUTOINCREMENT, cmd_uid TEXT, action TEXT, summary TEXT, executed_at TEXT)");
        db.execSQL("CREATE TABLE tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, protocol TEXT, channel TEXT, subject TEXT, status TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public String getKv(String key, String def) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT v FROM kv_store WHERE k = ?", new String[]{key})) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : def;
        }
    }

    public void putKv(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", value);
        getWritableDatabase().insertWithOnConflict("kv_store", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void enqueueOutbox(String endpoint, String payloadJson) {
        ContentValues cv = new ContentValues();
        cv.put("endpoint", endpoint);
        cv.put("payload_json", payloadJson);
        cv.put("created_at", now());
        getWritableDatabase().insert("outbox", null, cv);
    }

    /** Oldest first, so queued items are replayed in the order they happened. */
    public JSONArray peekOutbox(int limit) {
        return query("SELECT id, endpoint, payload_json, created_at FROM outbox ORDER BY id ASC LIMIT ?", limit);
    }

    public void deleteOutboxId(long id) {
        getWritableDatabase().delete("outbox", "id = ?", new String[]{String.valueOf(id)});
    }

    public int countOutbox() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void recordTelemetrySample(int score, int battery, int ramPct, double tempC) {
        ContentValues cv = new ContentValues();
        cv.put("compliance_score", score);
        cv.put("battery_pct", battery);
        cv.put("ram_used_pct", ramPct);
        cv.put("battery_temp_c", tempC);
        cv.put("recorded_at", now());
        getWritableDatabase().insert("telemetry", null, cv);
    }

    /** The newest samples, returned oldest first for drawing left to right. */
    public JSONArray listTelemetrySeries(int limit) {
        return query("SELECT * FROM (SELECT compliance_score, battery_pct, ram_used_pct, battery_temp_c, recorded_at, id FROM telemetry ORDER BY id DESC LIMIT ?) ORDER BY id ASC", limit);
    }

    public void recordBreadcrumb(double lat, double lng) {
        ContentValues cv = new ContentValues();
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("recorded_at", now());
        getWritableDatabase().insert("breadcrumbs", null, cv);
    }

    public JSONArray listBreadcrumbs(int limit) {
        return query("SELECT lat, lng, recorded_at FROM breadcrumbs ORDER BY id DESC LIMIT ?", limit);
    }

    public void logCommand(String cmdUid, String action, String detail) {
        ContentValues cv = new ContentValues();
        cv.put("cmd_uid", cmdUid);
        cv.put("action", action);
        cv.put("summary", action + ": " + detail);
        cv.put("executed_at", now());
        getWritableDatabase().insert("command_log", null, cv);
    }

    public JSONArray listRecentCommands(int limit) {
        return query("SELECT cmd_uid, action, summary, executed_at FROM command_log ORDER BY id DESC LIMIT ?", limit);
    }

    public void saveTicket(String protocol, String channel, String subject, String status) {
        ContentValues cv = new ContentValues();
        cv.put("protocol", protocol);
        cv.put("channel", channel);
        cv.put("subject", subject);
        cv.put("status", status);
        cv.put("created_at", now());
        getWritableDatabase().insert("tickets", null, cv);
    }

    public JSONArray listTickets(int limit) {
        return query("SELECT protocol, channel, subject, status, created_at FROM tickets ORDER BY id DESC LIMIT ?", limit);
    }

    /** Each row becomes an object keyed by column name, keeping integer and real types. */
    private JSONArray query(String sql, int limit) {
        JSONArray out = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(limit)})) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    int type = c.getType(i);
                    if (type == Cursor.FIELD_TYPE_INTEGER) row.put(c.getColumnName(i), c.getLong(i));
                    else if (type == Cursor.FIELD_TYPE_FLOAT) row.put(c.getColumnName(i), c.getDouble(i));
                    else if (type == Cursor.FIELD_TYPE_STRING) row.put(c.getColumnName(i), c.getString(i));
                }
                out.put(row);
            }
        } catch (Exception ignored) {}
        return out;
    }
}
