/*
 * Fetches a remote SHA-256 text file over HTTPS and returns a JSON summary of it. On a 200
 * response whose first line holds at least 64 characters, "ok" is true and the first 64
 * characters, upper-cased, become "remote_sha256". The result also carries a fixed
 * installed-version string and the APK download URL.
 */
package br.com.renvetro.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TbxOtaSelfUpdater {
    public static JSONObject checkServerApkIntegrity(Context context) {
        JSONObject check = new JSONObject();
        try {
            URL url = new URL("https://mdm-updates.example/downloads/tbxagent-mobile.apk.sha256");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);

            // Any status other than 200, or a missing or shorter first line, returns an empty
            // object with no "ok" key at all, not "ok" set to false.
            if (connection.getResponseCode() == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = reader.readLine();

                    if (line != null && line.length() >= 64) {
                        String remoteHash = line.substring(0, 64).toUpperCase();
                        check.put("ok", true);
                        check.put("remote_sha256", remoteHash);
                        check.put("installed_version", "2.70.0");
                        check.put("download_url", "https://mdm-updates.example/downloads/tbxagent-mobile.apk");
                    }
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            try {
                check.put("ok", false);
                check.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return check;
    }
}
