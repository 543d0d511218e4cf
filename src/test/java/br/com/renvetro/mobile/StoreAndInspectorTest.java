package br.com.renvetro.mobile;

import static br.com.renvetro.mobile.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local store's rules and the compliance score that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndInspectorTest {

    @Test
    public void outboxReplaysOldestFirstAndDeletesById() {
        TbxOfflineStoreDb db = new TbxOfflineStoreDb(app());
        db.enqueueOutbox("/a/", "{\"n\":1}");
        db.enqueueOutbox("/b/", "{\"n\":2}");
        db.enqueueOutbox("/c/", "{\"n\":3}");
        JSONArray two = db.peekOutbox(2);
        assertEquals(2, two.length());
        assertEquals("/a/", two.optJSONObject(0).optString("endpoint"));
        assertEquals("{\"n\":2}", two.optJSONObject(1).optString("payload_json"));
        db.deleteOutboxId(two.optJSONObject(0).optLong("id"));
        assertEquals(2, db.countOutbox());
        assertEquals("/b/", new TbxOfflineStoreDb(app()).peekOutbox(10).optJSONObject(0).optString("endpoint"));
    }

    @Test
    public void telemetrySeriesKeepsNewestSamplesInTimeOrder() {
        TbxOfflineStoreDb db = new TbxOfflineStoreDb(app());
        for (int i = 1; i <= 5; i++) db.recordTelemetrySample(10 * i, 100 - i, 40 + i, 30.5);
        JSONArray series = db.listTelemetrySeries(3);
        assertEquals(3, series.length());
        assertEquals(30, series.optJSONObject(0).optInt("compliance_score"));
        assertEquals(50, series.optJSONObject(2).optInt("compliance_score"));
        assertEquals(30.5, series.optJSONObject(2).optDouble("battery_temp_c"), 1e-9);
    }

    @Test
    public void putKvReplacesAndGetKvFallsBackToDefault() {
        TbxOfflineStoreDb db = new TbxOfflineStoreDb(app());
        assertEquals("[]", db.getKv("cached_geofences", "[]"));
        db.putKv("cached_policy", "{\"v\":1}");
        db.putKv("cached_policy", "{\"v\":2}");
        assertEquals("{\"v\":2}", db.getKv("cached_policy", ""));
    }

    @Test
    public void complianceScoreDropsWithEachPostureFault() {
        DevicePolicyManager dpm = app().getSystemService(DevicePolicyManager.class);
        int allFaults = TbxSystemInspector.collectFullTelemetry(app(), false).optInt("compliance_score", -1);
        shadowOf(dpm).setActiveAdmin(TbxDeviceAdminReceiver.getComponentName(app()));
        int adminOn = TbxSystemInspector.collectFullTelemetry(app(), false).optInt("compliance_score", -1);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        int lockOn = TbxSystemInspector.collectFullTelemetry(app(), false).optInt("compliance_score", -1);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        int clean = TbxSystemInspector.collectFullTelemetry(app(), false).optInt("compliance_score", -1);
        assertTrue(allFaults < adminOn && adminOn < lockOn && lockOn < clean);
        assertEquals(100, clean);
        assertTrue(TbxSystemInspector.complianceScore(true, true, true, true) < clean);
    }
}
