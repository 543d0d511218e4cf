/*
 * Handles device-admin callbacks. Enabling admin starts the foreground service. Failed unlocks add
 * to failed_unlock_count in the shared preference file, and a successful unlock resets it to zero.
 * When profile provisioning completes, api_url and enrollment_token are copied from the admin
 * extras into preferences, the profile is named and enabled, and the service is started.
 */
package br.com.renvetro.mobile;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

public class TbxDeviceAdminReceiver extends DeviceAdminReceiver {

    /**
     * Built from the application context. Identifies this receiver as the admin component in
     * DevicePolicyManager calls.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), TbxDeviceAdminReceiver.class);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, "TBX Cloud DPC: Protecao administrativa ativada.", Toast.LENGTH_SHORT).show();
        TbxUemForegroundService.startOrRefresh(context);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, "TBX Cloud DPC: Privilegio administrativo desativado.", Toast.LENGTH_SHORT).show();
    }

    /** Conta tentativas de desbloqueio com PIN/senha incorreta. */
    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        SharedPreferences p = context.getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE);
        // Starts from 0 when the key is absent, so the first failure stores 1. apply() writes
        // asynchronously.
        int failed = p.getInt("failed_unlock_count", 0) + 1;
        p.edit().putInt("failed_unlock_count", failed).apply();
    }

    /** Reseta contador ao desbloqueio bem-sucedido. */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        SharedPreferences p = context.getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE);
        p.edit().putInt("failed_unlock_count", 0).apply();
    }

    /** Invocado automaticamente ao concluir o provisionamento Android Enterprise (Work Profile). */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName admin = getComponentName(context);

            // Load admin extras passed during provisioning
            if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PersistableBundle bundle = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (bundle != null) {
                    SharedPreferences.Editor prefEditor = context.getSharedPreferences("tbx_cloud_mobile_prefs", Context.MODE_PRIVATE).edit();
                    String apiUrl = bundle.getString("api_url", null);
                    String token = bundle.getString("enrollment_token", null);
                    
                    // Null or empty values are skipped, so values already stored stay in place.
                    if (apiUrl != null && !apiUrl.isEmpty()) prefEditor.putString("api_url", apiUrl);
                    if (token != null && !token.isEmpty()) prefEditor.putString("enrollment_token", token);
                    prefEditor.apply();
                }
            }

            // With no DevicePolicyManager the profile is not renamed or enabled, but the toast and
            // service start below still run.
            if (dpm != null) {
                // Renomeia o perfil do aplicativo para identificacao corporativa segura
                dpm.setProfileName(admin, "TBX Cloud Trabalho");

                // Ativa formalmente o perfil de trabalho isolado e monitorado pelo MDM
                dpm.setProfileEnabled(admin);
            }
            
            // Any exception above skips this toast and the service start, because the catch
            // swallows it.
            Toast.makeText(context, "Perfil de Trabalho TBX Cloud ativado com sucesso!", Toast.LENGTH_LONG).show();
            
            // Inicia o servico em primeiro plano
            TbxUemForegroundService.startOrRefresh(context);
        } catch (Exception ignored) {
        }
    }
}
