/*
 * Reads the device's own state for the dashboard and for every check-in: compliance score,
 * battery, memory, storage, management roles, lock and encryption, build facts, network, plus
 * what the app keeps for the server in tbx_cloud_mobile_prefs.
 */
package br.com.renvetro.mobile;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxSystemInspector {

    public static JSONObject collectFullTelemetry(Context ctx, boolean fullInventory) {
        JSONObject t = new JSONObject();
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(TbxHttpClient.PREFS_NAME, Context.MODE_PRIVATE);

            DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = TbxDeviceAdminReceiver.getComponentName(ctx);
            boolean adminActive = dpm != null && dpm.isAdminActive(admin);
            boolean profileOwner = dpm != null && dpm.isProfileOwnerApp(ctx.getPackageName());
            boolean deviceOwner = dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName());
            int encStatus = dpm != null ? dpm.getStorageEncryptionStatus() : DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
            boolean encrypted = encStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                    || encStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY
                    || encStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            boolean screenLock = km != null && km.isDeviceSecure();
            boolean root = isRootSuspected();

            t.put("compliance_score", complianceScore(adminActive, screenLock, encrypted, root));

            Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
            int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
            t.put("battery_pct", level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : 100);
            t.put("battery_temp_c", battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0 : 0.0);

            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (am != null) am.getMemoryInfo(mi);
            long totalMb = mi.totalMem / (1024 * 1024);
            long freeMb = mi.availMem / (1024 * 1024);
            t.put("ram_total_mb", totalMb);
            t.put("ram_free_mb", freeMb);
            t.put("ram_used_pct", totalMb > 0 ? (int) ((totalMb - freeMb) * 100 / totalMb) : 0);

            File data = Environment.getDataDirectory();
            StatFs fs = new StatFs(data.getPath());
            long total = fs.getTotalBytes();
            t.put("storage_used_pct", total > 0 ? (int) ((total - fs.getAvailableBytes()) * 100 / total) : 0);

            t.put("device_admin_active", adminActive);
            t.put("profile_owner_active", profileOwner);
            t.put("device_owner_active", deviceOwner);
            t.put("encrypted", encrypted);
            t.put("screen_lock_enabled", screenLock);

            t.put("manufacturer", Build.MANUFACTURER);
            t.put("model", Build.MODEL);
            t.put("os_version", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            t.put("security_patch", Build.VERSION.SECURITY_PATCH);
            t.put("cpu_arch", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "desconhecida");
            t.put("network_type", networkType(ctx));
            t.put("local_ip", resolveLocalIpv4());
            t.put("device_uid", resolveDeviceUid(ctx));

            t.put("enrollment_token", prefs.getString("enrollment_token", ""));
            t.put("assigned_user", prefs.getString("assigned_user", ""));
            t.put("user_email", prefs.getString("user_email", ""));
            t.put("failed_unlock_count", prefs.getInt("failed_unlock_count", 0));

            if (fullInventory) {
                JSONArray apps = new JSONArray();
                for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(0)) {
                    if (pi.applicationInfo == null || (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    JSONObject app = new JSONObject();
                    app.put("package_name", pi.packageName);
                    app.put("version", pi.versionName != null ? pi.versionName : "");
                    apps.put(app);
                }
                t.put("installed_apps", apps);
            }
        } catch (Exception ignored) {}
        return t;
    }

    /** Starts at 100; each posture fault lowers it. */
    static int complianceScore(boolean adminActive, boolean screenLock, boolean encrypted, boolean root) {
        int score = 100;
        if (!adminActive) score -= 15;
        if (!screenLock) score -= 25;
        if (!encrypted) score -= 15;
        if (root) score -= 40;
        return Math.max(0, score);
    }

    @SuppressWarnings("deprecation")
    private static String networkType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        if (ni == null || !ni.isConnected()) return "OFFLINE";
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "WIFI";
            case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET: return "ETHERNET";
            default: return ni.getTypeName() != null ? ni.getTypeName().toUpperCase(Locale.US) : "OUTRA";
        }
    }

    /** A random id made once per installation and kept in the preferences. */
    public static synchronized String resolveDeviceUid(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(TbxHttpClient.PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString("device_uid", "");
        if (uid.isEmpty()) {
            uid = "TBX-AND-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.US);
            prefs.edit().putString("device_uid", uid).commit();
        }
        return uid;
    }

    public static String resolveLocalIpv4() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "127.0.0.1";
    }

    public static boolean isRootSuspected() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su"};
        for (String p : paths) {
            if (new File(p).exists()) return true;
        }
        return false;
    }
}
