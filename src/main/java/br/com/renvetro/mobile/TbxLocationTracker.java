/*
 * Finds the device's most recent last-known position, shares it with the server, and checks it
 * against cached geofences. getBestLastKnownLocation picks one fix from the enabled providers.
 * syncLocationPing saves that fix to preferences and as a breadcrumb, then posts it or queues it
 * in the outbox that TbxHttpClient.flushOfflineOutbox drains. evaluateCachedGeofenceSummary reads
 * the fences cached by the check-in and builds a status text, using haversineKm for distances.
 */
package br.com.renvetro.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class TbxLocationTracker {

    public static boolean hasLocationPermission(Context ctx) {
        // Either a fine or a coarse grant is enough.
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permission check at the start covers the lint warning, and a SecurityException from any
     * single provider is also caught and skipped.
     */
    @SuppressLint("MissingPermission")
    public static Location getBestLastKnownLocation(Context ctx) {
        if (!hasLocationPermission(ctx)) return null;
        try {
            LocationManager locMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (locMgr == null) return null;

            Location bestLoc = null;
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            
            for (String provider : providers) {
                try {
                    if (!locMgr.isProviderEnabled(provider)) continue;
                    Location loc = locMgr.getLastKnownLocation(provider);
                    if (loc == null) continue;
                    
                    // A newer fix always wins; a fix that is not newer replaces the best only with
                    // a smaller accuracy radius. Example: GPS at t=1000 with 5 m, then network at
                    // t=2000 with 50 m keeps network as newer; network at t=1000 with 3 m would
                    // win on accuracy.
                    if (bestLoc == null || loc.getTime() > bestLoc.getTime()) {
                        bestLoc = loc;
                    } else if (loc.getAccuracy() < bestLoc.getAccuracy()) {
                        bestLoc = loc;
                    }
                } catch (SecurityException ignored) {}
            }
            return bestLoc;
        } catch (Exception e) {
            return null;
        }
    }

    public static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in km, so the result is in km.
        double R = 6371.0; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: points one degree of latitude apart give dLat ≈ 0.01745 rad, c ≈ 0.01745, and
        // 6371 × c ≈ 111.2 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    public static JSONObject syncLocationPing(Context ctx, TbxOfflineStoreDb db) {
        JSONObject res = new JSONObject();
        try {
            Location loc = getBestLastKnownLocation(ctx);
            SharedPreferences prefs = ctx.getSharedPreferences(TbxHttpClient.PREFS_NAME, Context.MODE_PRIVATE);

            if (loc == null) {
                res.put("ok", false);
                // The reason tells apart a missing permission from simply having no fix yet.
                res.put("reason", hasLocationPermission(ctx) ? "Aguardando fixacao do sinal GPS/Wi-Fi" : "Permissao de localizacao ainda nao concedida");
                return res;
            }

            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // 20 m is assumed when the fix carries no accuracy.
            float acc = loc.hasAccuracy() ? loc.getAccuracy() : 20.0f;

            // SharedPreferences has no double type, so coordinates are stored as raw long bits and
            // must be read back with Double.longBitsToDouble.
            prefs.edit()
                 .putLong("last_lat_bits", Double.doubleToLongBits(lat))
                 .putLong("last_lng_bits", Double.doubleToLongBits(lng))
                 .putFloat("last_acc_m", acc)
                 .apply();

            db.recordBreadcrumb(lat, lng);

            JSONObject payload = new JSONObject();
            payload.put("device_uid", TbxSystemInspector.resolveDeviceUid(ctx));
            payload.put("lat", lat);
            payload.put("lng", lng);
            payload.put("accuracy_m", acc);
            payload.put("location_label", "GPS Nativo Android (" + Math.round(acc) + "m)");

            String apiBase = TbxHttpClient.getApiBase(ctx);
            try {
                // The ping is sent with no token; the reply gets the coordinates added before it
                // is cached as last_geofence_result.
                JSONObject resp = TbxHttpClient.postJson(apiBase + "/tbx/public/uem-location-ping/", payload, null);
                resp.put("lat", lat);
                resp.put("lng", lng);
                resp.put("accuracy_m", acc);
                db.putKv("last_geofence_result", resp.toString());
                return resp;
            } catch (Exception e) {
                // Offline queue mode
                db.enqueueOutbox("/tbx/public/uem-location-ping/", payload.toString());
                res.put("ok", true);
                res.put("offline_queued", true);
                res.put("lat", lat);
                res.put("lng", lng);
                res.put("accuracy_m", acc);
                res.put("fence_name", "Salvo na Fila Offline SQLite");
                return res;
            }
        } catch (Exception e) {
            // res may be empty or only partly filled here.
            return res;
        }
    }

    public static String evaluateCachedGeofenceSummary(TbxOfflineStoreDb db, double lat, double lng) {
        try {
            // Fences come from the check-in cache; with none cached the "[]" default gives an
            // empty array.
            String fencesJson = db.getKv("cached_geofences", "[]");
            JSONArray fences = new JSONArray(fencesJson);
            
            for (int i = 0; i < fences.length(); i++) {
                JSONObject f = fences.optJSONObject(i);
                if (f == null) continue;
                // Missing fence fields fall back to fixed defaults.
                double fLat = f.optDouble("center_lat", -26.9194);
                double fLng = f.optDouble("center_lng", -49.0661);
                double radKm = f.optDouble("radius_km", 25.0);
                double dist = haversineKm(lat, lng, fLat, fLng);
                
                // The first fence in array order whose radius covers the point wins, even when a
                // later one is closer. Distance shows one decimal: 3.456 km gives round(34.56)=35,
                // then 3.5.
                if (dist <= radKm) {
                    return "Dentro do perimetro: " + f.optString("name", "Unidade") + " (" + Math.round(dist * 10.0)/10.0 + " km)";
                }
            }
            
            // Outside every fence, the distance reported is to the first fence, not the nearest.
            if (fences.length() > 0) {
                JSONObject f0 = fences.getJSONObject(0);
                double dist0 = haversineKm(lat, lng, f0.optDouble("center_lat", -26.9194), f0.optDouble("center_lng", -49.0661));
                return "Em deslocamento externo (" + Math.round(dist0 * 10.0)/10.0 + " km da " + f0.optString("name", "Matriz") + ")";
            }
            return "Monitoramento geografico pronto";
        } catch (Exception e) {
            return "Monitoramento geografico pronto";
        }
    }
}
