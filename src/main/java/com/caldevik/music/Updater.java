/*
 * Checks for a newer release by fetching a JSON description, turning its tag into a number,
 * comparing that with the installed versionCode, and returning a JSONObject summary with keys such
 * as current, latest, url, notes, available and error. Results sit in static fields for ten
 * minutes unless force is set, and check is synchronized so concurrent callers share one cache.
 * When a newer version is found, notifyNew posts at most one notification per version number,
 * remembered in shared preferences.
 */
package com.caldevik.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pemeriksa update — membaca JSON rilis dan membandingkan dengan versi terpasang. */
final class Updater {
    /**
     * Last summary and when it was made; error results are cached the same way.
     */
    private static JSONObject last;
    private static long lastAt;

    static synchronized JSONObject check(Context ctx, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && last != null && now - lastAt < 10 * 60_000) return last; // sesi: 10 mnt
        JSONObject out = new JSONObject();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            out.put("current", pi.versionCode);
            out.put("currentName", pi.versionName == null ? "" : pi.versionName);
            out.put("available", false);
            // Kosong = fitur mati.
            String repo = "a-m-music";
            out.put("enabled", !repo.isEmpty());
            if (!repo.isEmpty()) {
                byte[] b = Backend.bytes("https://updates.example/update.json", "CaldevikMusicApp");
                // A failed download is cached like a success, so non-forced calls within ten
                // minutes get the error without retrying.
                if (b == null) { out.put("error", true); last = out; lastAt = now; return out; }
                JSONObject o = new JSONObject(new String(b, StandardCharsets.UTF_8));
                String tag = o.optString("tag_name", "");
                // All digits of the tag are joined, so tag v1.2.3 gives 123, compared straight
                // with versionCode; no digits gives 0, never newer, and more digits than an int
                // holds throws and ends as error.
                String digits = tag.replaceAll("[^0-9]", "");
                int latest = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                String page = o.optString("html_url", "");
                JSONArray assets = o.optJSONArray("assets");
                // The first asset whose name ends in .apk wins; with none, the release page is
                // used.
                String apk = page;
                if (assets != null) for (int i = 0; i < assets.length(); i++) {
                    JSONObject a = assets.getJSONObject(i);
                    if (a.optString("name", "").endsWith(".apk")) { apk = a.optString("browser_download_url", apk); break; }
                }
                // optString on a JSON null would give the text "null", so null is checked first.
                String notes = o.isNull("body") ? "" : o.optString("body", "");
                out.put("latest", latest); out.put("latestName", tag);
                out.put("url", apk); // tautan unduh .apk bila ada, selain itu halaman rilis
                // Notes are cut to 600 characters.
                out.put("notes", notes.length() > 600 ? notes.substring(0, 600) : notes);
                out.put("available", latest > pi.versionCode);
                if (latest > pi.versionCode) notifyNew(ctx, out);
            }
        } catch (Exception e) { try { out.put("error", true); } catch (Exception ignored) {} }
        // A partly filled summary from a caught exception is cached too, with error set.
        last = out; lastAt = now;
        return out;
    }

    /** Satu kartu notifikasi per versi baru (tak mengulang untuk versi sama). */
    private static void notifyNew(Context ctx, JSONObject info) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("caldevik", Context.MODE_PRIVATE);
            int latest = info.getInt("latest");
            // Skips when this or a higher version was already announced; for example stored 123
            // and latest 123 posts nothing.
            if (sp.getInt("notified", 0) >= latest) return;
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(
                    "caldevik_update", "Pembaruan aplikasi", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 7, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(ctx, "caldevik_update") : new Notification.Builder(ctx);
            // Id 2 keeps this apart from playback notification id 1, and posting again replaces
            // rather than stacks.
            nm.notify(2, nb.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Update A & M Project tersedia")
                    .setContentText("Versi " + info.optString("latestName") + " siap dipasang. Ketuk untuk membuka dan memperbarui.")
                    .setContentIntent(pi).setAutoCancel(true).build());
            // Stored only after posting, so an exception earlier leaves the version unrecorded and
            // a later check tries again.
            sp.edit().putInt("notified", latest).apply();
        } catch (Exception ignored) {}
    }
}
