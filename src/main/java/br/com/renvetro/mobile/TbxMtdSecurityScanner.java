/*
 * Audits installed apps and device settings for mobile-threat signals and returns one JSON
 * summary. A pass over user-installed packages, skipping this app, counts apps with no installer.
 * It flags as high risk those not from the two listed stores that request overlay, SMS or
 * package-install permissions. The global settings for ADB and developer options, a root check and
 * the process proxy property are then read, and the counts and flags are combined into a posture
 * label.
 */
package br.com.renvetro.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxMtdSecurityScanner {

    public static JSONObject runFullMtdAudit(Context ctx) {
        JSONObject audit = new JSONObject();
        JSONArray findings = new JSONArray();
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_PERMISSIONS is needed so requestedPermissions is filled in for each package.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            
            int scannedCount = 0;
            int sideloadedCount = 0;
            int highRiskCount = 0;
            
            String ourPkg = ctx.getPackageName();
            
            for (PackageInfo pkg : packages) {
                if (pkg == null || pkg.applicationInfo == null) continue;
                boolean isSystem = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (isSystem) continue;
                if (ourPkg.equals(pkg.packageName)) continue;
                
                scannedCount++;
                
                String installer = null;
                try {
                    // A failed lookup leaves installer null, so the app then counts as sideloaded.
                    installer = pm.getInstallerPackageName(pkg.packageName);
                } catch (Exception ignored) {}
                
                // fromStore and sideloaded are separate tests: an app from any other installer is
                // neither, yet can still be high risk.
                boolean fromStore = "com.android.vending".equals(installer) || 
                                    "com.sec.android.app.samsungapps".equals(installer);
                
                if (installer == null || installer.isEmpty()) {
                    sideloadedCount++;
                }
                
                // Inspect dangerous permissions
                boolean hasOverlay = false;
                boolean hasSms = false;
                boolean hasPackageInstall = false;
                
                if (pkg.requestedPermissions != null) {
                    for (String perm : pkg.requestedPermissions) {
                        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(perm)) {
                            hasOverlay = true;
                        } else if (Manifest.permission.READ_SMS.equals(perm) || Manifest.permission.RECEIVE_SMS.equals(perm)) {
                            hasSms = true;
                        } else if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(perm)) {
                            hasPackageInstall = true;
                        }
                    }
                }
                
                // Example: an app with a null installer requesting READ_SMS is high risk, with
                // reason "+ Leitura SMS (Sideload)".
                if (!fromStore && (hasOverlay || hasSms || hasPackageInstall)) {
                    highRiskCount++;
                    
                    CharSequence label = pkg.applicationInfo.loadLabel(pm);
                    String appLabel = label != null ? label.toString() : pkg.packageName;
                    JSONObject finding = new JSONObject();
                    finding.put("app", appLabel);
                    finding.put("pkg", pkg.packageName);
                    
                    StringBuilder reason = new StringBuilder();
                    if (hasOverlay) reason.append("Sobreposicao de Tela ");
                    if (hasSms) reason.append("+ Leitura SMS ");
                    // "(Sideload)" is appended whenever the install permission is absent, whatever
                    // the real installer was.
                    if (hasPackageInstall) reason.append("+ Instalador Externo");
                    else reason.append("(Sideload)");
                    
                    finding.put("reason", reason.toString());
                    // Only the first 12 findings are kept, but high_risk_apps counts all of them.
                    if (findings.length() < 12) {
                        findings.put(finding);
                    }
                }
            }
            
            // Check Developer / ADB options
            boolean adbEnabled = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            boolean devEnabled = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
            boolean rootDetected = TbxSystemInspector.isRootSuspected();
            
            // Detect MITM HTTP Proxy properties
            String proxyHost = System.getProperty("http.proxyHost");
            // Only this process's http.proxyHost system property is checked.
            boolean mitmProxy = proxyHost != null && !proxyHost.trim().isEmpty();
            
            // High-risk apps or root give ATENCAO_RISCO, else ADB gives ALERTA_ADB, else
            // SEGURO_BLINDADO; developer options and the proxy are reported but never change the
            // posture.
            String posture = highRiskCount > 0 || rootDetected ? "ATENCAO_RISCO" : (adbEnabled ? "ALERTA_ADB" : "SEGURO_BLINDADO");
            
            audit.put("posture", posture);
            audit.put("scanned_user_apps", scannedCount);
            audit.put("sideloaded_apps", sideloadedCount);
            audit.put("high_risk_apps", highRiskCount);
            audit.put("adb_enabled", adbEnabled);
            audit.put("dev_options_enabled", devEnabled);
            audit.put("root_detected", rootDetected);
            audit.put("mitm_proxy_detected", mitmProxy);
            audit.put("findings", findings);
            
            return audit;
        } catch (Exception e) {
            // Every field is put after the scan finishes, so a failure during the scan returns an
            // empty object.
            return audit;
        }
    }
}
