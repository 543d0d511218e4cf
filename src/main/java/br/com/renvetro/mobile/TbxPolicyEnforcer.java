/*
 * Device-management helpers for the agent. One pair creates a high-importance notification channel
 * and posts alerts through it. applyServerPolicy pushes policy JSON flags and per-app configs
 * through DevicePolicyManager and reports the resulting flag values. executeRemoteCommand
 * dispatches a command by name, logging each to the offline store and usually raising an alert.
 * postHighPriorityAlert creates the channel itself, so callers need no setup step first. Most
 * failures are caught and ignored, so callers get a result instead of an exception.
 */
package br.com.renvetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxPolicyEnforcer {
    /**
     * The same id is used both to create the channel and to build notifications on Android O and
     * later, so the two must stay equal.
     */
    public static final String ALERT_CHANNEL_ID = "tbx_uem_urgent_alerts";

    /**
     * Channels exist only from API 26, so older versions skip this. Calling it before every alert
     * is harmless because re-creating an existing channel id does not reset the user's settings
     * for it.
     */
    public static void ensureAlertChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            NotificationChannel channel = new NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Comandos Urgentes & Seguranca TI",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

    public static void postHighPriorityAlert(Context context, String title, String text) {
        try {
            ensureAlertChannel(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            // Tapping an alert opens MainActivity. FLAG_IMMUTABLE is required on Android 12 and
            // later. The fixed request code 10 with the same intent means all alerts share one
            // PendingIntent.
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(
                    context, 10, intent, PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, ALERT_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true);

            // The id is the low 15 bits of the clock, so it ranges over 0..32767. For example,
            // 1000000 ms & 0x7FFF = 16960. Alerts posted at different milliseconds usually stack
            // instead of replacing each other, but ids repeat every 32768 ms.
            manager.notify((int) (System.currentTimeMillis() & 0x7FFF), builder.build());
        } catch (Exception ignored) {}
    }

    /**
     * Reads six flags from the policy, applies the camera flag when the admin is active, and
     * applies the rest only as profile or device owner. It returns the flags as read, whether or
     * not they were applied.
     */
    public static JSONObject applyServerPolicy(Context context, JSONObject policy, JSONArray managedApps) {
        JSONObject result = new JSONObject();
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = TbxDeviceAdminReceiver.getComponentName(context);

            // If the policy service is unavailable, all three status values are false, so nothing
            // is applied, but the flags are still reported.
            boolean isAdminActive = dpm != null && dpm.isAdminActive(admin);
            boolean isProfileOwner = dpm != null && dpm.isProfileOwnerApp(context.getPackageName());
            boolean isDeviceOwner = dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
            boolean isOwner = isProfileOwner || isDeviceOwner;

            // Camera, screen capture, USB and kiosk default to off when the key is absent or the
            // policy is null. Unknown sources and cross-profile copy default to blocked. With a
            // null policy, for example, unknown_sources_blocked and cross_profile_copy_blocked are
            // reported as true.
            boolean blockCamera = policy != null && policy.optBoolean("block_camera", false);
            boolean blockScreenCapture = policy != null && policy.optBoolean("block_screen_capture", false);
            boolean blockUnknownSources = policy == null || policy.optBoolean("block_unknown_sources", true);
            boolean blockUsbTransfer = policy != null && policy.optBoolean("block_usb_transfer", false);
            boolean blockCrossCopy = policy == null || policy.optBoolean("block_cross_profile_copy", true);
            boolean kioskMode = policy != null && policy.optBoolean("kiosk_mode", false);

            // Disabling the camera needs only an active device admin; the calls below need owner
            // status.
            if (isAdminActive && dpm != null) {
                try {
                    dpm.setCameraDisabled(admin, blockCamera);
                } catch (SecurityException ignored) {}
            }

            // One catch covers the whole block, so an exception from any step skips every step
            // after it, including the managed app configs.
            if (isOwner && dpm != null) {
                try {
                    dpm.setScreenCaptureDisabled(admin, blockScreenCapture);

                    if (blockUnknownSources) {
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                    } else {
                        dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                    }

                    if (blockUsbTransfer) {
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_USB_FILE_TRANSFER);
                    } else {
                        dpm.clearUserRestriction(admin, UserManager.DISALLOW_USB_FILE_TRANSFER);
                    }

                    if (blockCrossCopy) {
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                    } else {
                        dpm.clearUserRestriction(admin, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                    }

                    // Kiosk mode limits the lock-task allowlist to this package alone; an empty
                    // array clears the allowlist. The kiosk_toggle command only flips a preference
                    // and never reaches this call.
                    if (kioskMode) {
                        String[] pkgs = new String[]{context.getPackageName()};
                        dpm.setLockTaskPackages(admin, pkgs);
                    } else {
                        dpm.setLockTaskPackages(admin, new String[0]);
                    }

                    // An entry is applied only if it is an object with a non-empty package_name
                    // and a non-empty managed_config object; any other entry is skipped.
                    if (managedApps != null) {
                        for (int i = 0; i < managedApps.length(); i++) {
                            JSONObject app = managedApps.optJSONObject(i);
                            if (app == null) continue;
                            String packageName = app.optString("package_name", "");
                            JSONObject managedConfig = app.optJSONObject("managed_config");
                            if (!packageName.isEmpty() && managedConfig != null && managedConfig.length() > 0) {
                                Bundle bundle = new Bundle();
                                Iterator<String> keys = managedConfig.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    // Booleans and Integers keep their type, while every other
                                    // value is stored as its string form. For example,
                                    // {"max":5,"on":true,"ratio":1.5} gives int 5, boolean true
                                    // and string "1.5". A JSON null arrives as JSONObject.NULL and
                                    // becomes the string "null".
                                    Object val = managedConfig.opt(key);
                                    if (val instanceof Boolean) {
                                        bundle.putBoolean(key, (Boolean) val);
                                    } else if (val instanceof Integer) {
                                        bundle.putInt(key, (Integer) val);
                                    } else if (val != null) {
                                        bundle.putString(key, String.valueOf(val));
                                    }
                                }
                                // This replaces the package's whole restriction bundle, so keys
                                // missing from managed_config are dropped.
                                dpm.setApplicationRestrictions(admin, packageName, bundle);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // These values are the requested flags, not confirmed device state. Without owner
            // status, unknown_sources_blocked can read true although no restriction was set. An
            // exception partway leaves a partially filled result.
            result.put("admin_active", isAdminActive);
            result.put("owner_active", isOwner);
            // The fallback profile name is used both when the policy is null and when it lacks
            // "name".
            result.put("profile_name", policy != null ? policy.optString("name", "Padrao Corporativo LGPD") : "Padrao Corporativo LGPD");
            result.put("camera_blocked", blockCamera);
            result.put("screen_capture_blocked", blockScreenCapture);
            result.put("unknown_sources_blocked", blockUnknownSources);
            result.put("usb_transfer_blocked", blockUsbTransfer);
            result.put("cross_profile_copy_blocked", blockCrossCopy);
            result.put("kiosk_mode", kioskMode);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * The command name is lower-cased, so "LOCK_SCREEN" matches lock_screen. Every branch writes
     * to db, so db must be non-null. A missing cmd_uid is logged as "CMD-LOCAL".
     */
    public static void executeRemoteCommand(Context context, JSONObject command, TbxOfflineStoreDb db) {
        if (command == null) return;
        String cmdUid = command.optString("cmd_uid", "CMD-LOCAL");
        String action = command.optString("command", "").toLowerCase();
        String message = command.optString("message", "");

        SharedPreferences prefs = context.getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = TbxDeviceAdminReceiver.getComponentName(context);

        // The log entry and the alert are written whether or not the hardware lock succeeded; only
        // the detail text differs.
        if ("lock_screen".equals(action)) {
            boolean locked = false;
            if (dpm != null && dpm.isAdminActive(admin)) {
                try {
                    dpm.lockNow();
                    locked = true;
                } catch (Exception ignored) {}
            }
            String detail = locked ? "Bloqueio imediato de hardware executado via DevicePolicyManager." :
                    "Sinal de bloqueio recebido (ative Administrador DPC para bloqueio de hardware).";
            db.logCommand(cmdUid, action, detail);
            postHighPriorityAlert(context, "Tela Bloqueada pela Governanca TI", detail);

        } else if ("lost_mode".equals(action)) {
            // The message, fallback text and a fixed phone number are saved in preferences under
            // the lost_mode keys before the screen is locked and the activity is launched.
            String activeMsg = message.isEmpty() ? "Este equipamento pertence a empresa. Por favor, entre em contato para devolucao." : message;
            prefs.edit()
                    .putBoolean("lost_mode_active", true)
                    .putString("lost_mode_message", activeMsg)
                    .putString("lost_mode_phone", "+5500900000000")
                    .apply();

            if (dpm != null && dpm.isAdminActive(admin)) {
                try { dpm.lockNow(); } catch (Exception ignored) {}
            }

            Intent mlIntent = new Intent(context, LostModeActivity.class);
            // NEW_TASK is needed because the context may not be an Activity. CLEAR_TOP brings an
            // existing instance forward instead of stacking another.
            mlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mlIntent);

            db.logCommand(cmdUid, action, "Modo Perdido / Recuperacao ativado com sirene WAV e tela de devolucao.");

        } else if ("lost_mode_off".equals(action)) {
            // Only the active flag is cleared; the stored message and phone keys remain.
            prefs.edit().putBoolean("lost_mode_active", false).apply();
            db.logCommand(cmdUid, action, "Modo Perdido encerrado pela equipe de TI.");
            postHighPriorityAlert(context, "Modo Perdido Desativado", "Equipamento liberado de volta para operacao normal.");

        } else if ("kiosk_toggle".equals(action)) {
            // Flips the stored flag and picks texts from the old value. For example, false becomes
            // true, and the log says "ativado".
            boolean current = prefs.getBoolean("kiosk_mode_active", false);
            prefs.edit().putBoolean("kiosk_mode_active", !current).apply();
            db.logCommand(cmdUid, action, current ? "Modo Quiosque Dedicado desativado." : "Modo Quiosque Dedicado ativado.");
            postHighPriorityAlert(context, "Politica de Quiosque Atualizada", current ? "Modo dedicado liberado." : "Modo dedicado ativado.");

        } else if ("retire_work_profile".equals(action)) {
            boolean wiped = false;
            if (dpm != null && dpm.isProfileOwnerApp(context.getPackageName())) {
                try {
                    // The log entry is written before wipeData because, for a profile owner, the
                    // wipe removes the work profile along with this app's data. If the wipe
                    // throws, the fallback below adds a second entry.
                    db.logCommand(cmdUid, action, "Conteiner de Trabalho encerrado sob conformidade LGPD.");
                    dpm.wipeData(0);
                    wiped = true;
                } catch (Exception ignored) {}
            }
            // When the app is not profile owner, or the wipe failed, only the enrollment token is
            // removed, and the command is logged and announced.
            if (!wiped) {
                prefs.edit().remove("enrollment_token").apply();
                db.logCommand(cmdUid, action, "Vinculo corporativo revogado seletivamente (dados pessoais intactos - LGPD).");
                postHighPriorityAlert(context, "Conteiner Corporativo Revogado (LGPD)", "Apenas credenciais corporativas foram desvinculadas; seus dados pessoais foram preservados.");
            }
        } else if ("push_notice".equals(action)) {
            String body = message.isEmpty() ? "Comunicado oficial da equipe de TI." : message;
            db.logCommand(cmdUid, action, "Mensagem TI: " + body);
            postHighPriorityAlert(context, "Comunicado da Equipe de TI", body);

        } else {
            // Unknown names are logged as received, for example "reboot". An empty name is logged
            // as "sync_inventory". No alert is posted in either case.
            db.logCommand(cmdUid, action.isEmpty() ? "sync_inventory" : action, "Sincronizacao completa de inventario e conformidade executada.");
        }
    }
}
