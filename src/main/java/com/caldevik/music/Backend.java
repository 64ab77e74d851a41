/*
 * Resolves a video id to a playable audio URL with title and artist, and keeps downloaded tracks
 * with an index of them in app storage. track asks the primary or alternative JSON API and keeps
 * the highest-bitrate audio stream, while fromYtmp3 polls the converter until it returns a link.
 * open, openFirst and saveChunked fetch such a URL, and saveChunked can write it to disk in 1 MiB
 * range requests. Entries live in unduhan/index.json and are read and written through the
 * class-locked index and saveIndex pair, which downloaded, downloadStateJson and downloadRemove
 * build on. init must run before anything that touches downloadDir, because app is only set there.
 */
package com.caldevik.music;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sumber lagu (utama, alternatif, cadangan), unduhan dan sampul. */
final class Backend {
    /** Sumber utama: API Piped; alternatif: API Invidious; cadangan: konverter MP3 (minta, lalu tunggu). */
    static final String PIPED = "https://pipedapi.kavin.rocks", INVIDIOUS = "https://inv.nadeko.net",
        YTMP3 = "https://youtube-mp36.p.rapidapi.com";
    /**
     * Desktop browser user agent sent with every JSON, cover and bytes request here; streamUa
     * returns it for stream URLs too.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0";
    /**
     * 1 MiB, that is 1,048,576 bytes: the size of each Range request.
     */
    private static final int CHUNK = 1 << 20;
    /**
     * Exactly 11 characters from letters, digits, underscore and hyphen; matches() needs the whole
     * string, so "aaaaaaaaaa1" passes while "bad" or a 12-character id fails.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * Thread-safe set of ids that downloadStateJson reports as busy; a busy id wins over a
     * finished index entry.
     */
    static final Set<String> dlBusy = ConcurrentHashMap.newKeySet();
    /**
     * Application context set by init; downloadDir and every index method depend on it.
     */
    private static Context app;

    static final class Track { String url, mime, title, artist; }

    /**
     * Keeps the application context rather than ctx itself, so an activity passed in is not
     * retained.
     */
    static void init(Context ctx) { app = ctx.getApplicationContext(); }

    static boolean validId(String id) { return id != null && ID.matcher(id).matches(); }

    /**
     * Default lookup uses the primary source.
     */
    static Track track(String id) throws Exception { return track(id, false); }

    /** Info + alamat audio terbaik; alt = sumber alternatif. */
    static Track track(String id, boolean alt) throws Exception {
        // Rejects bad ids before any request, so an id is only put into a URL once it matches ID.
        if (!validId(id)) throw new Exception("ID tidak valid");
        Track t = new Track();
        // alt switches both the endpoint and the JSON field names: adaptiveFormats, type and
        // author for the alternative API, audioStreams, mimeType and uploader for the primary one.
        JSONObject o = json(alt ? INVIDIOUS + "/api/v1/videos/" + id : PIPED + "/streams/" + id);
        JSONArray list = o.getJSONArray(alt ? "adaptiveFormats" : "audioStreams");
        long best = -1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.getJSONObject(i);
            String mime = s.optString(alt ? "type" : "mimeType", "");
            // Skips non-audio formats and any stream not strictly above the best bitrate so far,
            // so among equal bitrates the first one stays; a missing bitrate reads as 0, which
            // still beats the starting -1.
            if (!mime.startsWith("audio/") || s.optLong("bitrate") <= best) continue;
            best = s.optLong("bitrate");
            // Keeps only the media type before any parameters, so "audio/webm; codecs=opus"
            // becomes "audio/webm".
            t.url = s.getString("url"); t.mime = mime.split(";")[0].trim();
        }
        // A list with no audio entry leaves url null.
        if (t.url == null) throw new Exception("Tidak ada audio");
        // The title falls back to the id when absent.
        t.title = o.optString("title", id);
        t.artist = o.optString(alt ? "author" : "uploader", "");
        return t;
    }

    /** Konverter cadangan: diminta lalu ditanya ulang sampai siap, paling lama sekitar satu menit. */
    static Track fromYtmp3(String id) throws Exception {
        // Up to 20 polls, 3 seconds apart, which is about 60 seconds of waiting plus request time.
        for (int i = 0; i < 20; i++) {
            JSONObject o = json(YTMP3 + "/dl?id=" + URLEncoder.encode(id, "UTF-8"));
            String st = o.optString("status");
            // A ready answer needs status ok and a non-empty link; the result is always typed as
            // MP3 with an empty artist.
            if ("ok".equals(st) && !o.optString("link").isEmpty()) {
                Track t = new Track();
                t.url = o.getString("link"); t.mime = "audio/mpeg"; t.title = o.optString("title", id); t.artist = "";
                return t;
            }
            // Any status other than ok or processing fails at once, with msg when present,
            // otherwise the status itself.
            if (!"processing".equals(st)) throw new Exception("Konverter: " + o.optString("msg", st));
            Thread.sleep(3000);
        }
        // Reached only after 20 processing answers.
        throw new Exception("Konverter terlalu lama");
    }

    private static JSONObject json(String url) throws Exception {
        // Non-200 answers and network errors both come back from bytes as null and are reported by
        // host name only.
        byte[] b = bytes(url, UA);
        if (b == null) throw new Exception("Sumber tidak menjawab: " + new URL(url).getHost());
        return new JSONObject(new String(b, StandardCharsets.UTF_8));
    }

    static String streamUa(String url) { return UA; }

    /**
     * Only prepares the connection: nothing is sent until a caller reads the response code or
     * stream. Range is optional, so one helper serves full, first-chunk and follow-up requests.
     */
    static HttpURLConnection open(String url, String ua, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 20 s between reads.
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", ua);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /** Potongan pertama sebuah stream. */
    static HttpURLConnection openFirst(String url, String ua) throws Exception {
        // With CHUNK at 1,048,576 the header is bytes=0-1048575.
        return open(url, ua, "bytes=0-" + (CHUNK - 1));
    }

    static HttpURLConnection openFull(String url, String ua) throws Exception { return open(url, ua, null); }

    /** Simpan isi conn ke f; bila chunked dan server menjawab 206, lanjut per potongan sampai habis. */
    static void saveChunked(HttpURLConnection c, String url, String ua, File f, boolean chunked, String id,
                            IntConsumer progress) throws Exception {
        // total comes from the first response only and drives both the percentage and the
        // completion check; last holds the last reported percent, so progress fires only when the
        // percent changes.
        long total = total(c), got = 0; int last = -1;
        try (FileOutputStream out = new FileOutputStream(f)) {
            while (true) {
                // Each pass drains one response and disconnects it before the next range is
                // requested.
                try (InputStream in = c.getInputStream()) {
                    byte[] bu = new byte[65536]; int n;
                    while ((n = in.read(bu)) > 0) {
                        out.write(bu, 0, n); got += n;
                        // 524,288 of 1,500,000 bytes gives 34; with an unknown total of -1 or 0
                        // the percent stays 0.
                        int p = total > 0 ? (int) (got * 100 / total) : 0;
                        if (p != last) { last = p; progress.accept(p); }
                    }
                } finally { c.disconnect(); }
                // Stops when chunking is off, when the server sent a whole body (any status but
                // 206), or once total bytes have arrived.
                if (!chunked || c.getResponseCode() != 206 || got >= total) break;
                // With a total of 1,500,000 the first answer brings 1,048,576 bytes; this asks for
                // bytes=1048576-2097151 and gets the remaining 451,424, after which got equals
                // total and the loop ends.
                c = open(url, ua, "bytes=" + got + "-" + (got + CHUNK - 1));
                // A non-206 reply to a follow-up range cannot be appended at offset got, so the
                // download aborts.
                if (c.getResponseCode() != 206) throw new Exception("HTTP " + c.getResponseCode() + " di tengah unduhan");
            }
        }
        // Fails on an empty transfer or on fewer bytes than the announced total; f is not deleted
        // here.
        if (got == 0 || (total > 0 && got < total)) throw new Exception("Unduhan terputus");
    }

    /** Ukuran penuh: dari Content-Range bila 206, selain itu Content-Length. */
    private static long total(HttpURLConnection c) throws Exception {
        String cr = c.getHeaderField("Content-Range");
        // With a 206, "bytes 0-1048575/1500000" gives 1500000; a "*" length or a 200 reply falls
        // back to Content-Length, which is -1 when absent.
        if (c.getResponseCode() == 206 && cr != null && cr.contains("/") && !cr.endsWith("*"))
            return Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim());
        return c.getContentLengthLong();
    }

    static String extFor(String mime) {
        // null or any unlisted type, including audio/mpeg, maps to mp3.
        if (mime == null) return "mp3";
        switch (mime) {
            case "audio/mp4": case "audio/m4a": return "m4a";
            case "audio/webm": return "webm";
            case "audio/ogg": return "ogg";
            default: return "mp3";
        }
    }

    /**
     * Directory inside app-private file storage; saveIndex creates it with mkdirs on the first
     * write.
     */
    static File downloadDir() { return new File(app.getFilesDir(), "unduhan"); }

    private static File indexFile() { return new File(downloadDir(), "index.json"); }

    /**
     * A missing or unreadable index reads as an empty object, so first use needs no setup.
     */
    private static synchronized JSONObject index() {
        try { return new JSONObject(new String(Files.readAllBytes(indexFile().toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Write failures are only logged, and callers never see them.
     */
    private static synchronized void saveIndex(JSONObject o) {
        try { downloadDir().mkdirs(); Files.write(indexFile().toPath(), o.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception e) { logErr("indeks", String.valueOf(e)); }
    }

    /**
     * The read-modify-write runs under the class lock shared with index and saveIndex, so parallel
     * calls for different ids keep each other's entries; a repeated id replaces its entry, and at
     * holds epoch milliseconds.
     */
    static synchronized void downloadPut(String id, String path, String name, String artist, String mime) throws Exception {
        JSONObject o = index();
        o.put(id, new JSONObject().put("path", path).put("name", name).put("artist", artist).put("mime", mime)
            .put("at", System.currentTimeMillis()));
        saveIndex(o);
    }

    /** Entri unduhan yang berkasnya masih ada, atau null. */
    static JSONObject downloaded(String id) {
        // An entry whose file is gone counts as not downloaded, but it stays in the index.
        JSONObject e = index().optJSONObject(id);
        return e != null && new File(e.optString("path")).isFile() ? e : null;
    }

    /**
     * The cover sits beside the audio files and is named by id, for example aaaaaaaaaa1.jpg.
     */
    static File coverFile(String id) { return new File(downloadDir(), id + ".jpg"); }

    static String safeName(String s) {
        // Characters not allowed in file names and control characters become spaces, then runs of
        // whitespace collapse: "AC/DC: Live?" becomes "AC DC Live".
        String n = s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // Caps at 120 characters and trims again, since the cut may end on a space.
        if (n.length() > 120) n = n.substring(0, 120).trim();
        // Null, empty or all-invalid input gives the fallback name.
        return n.isEmpty() ? "Lagu" : n;
    }

    /** Sampul dari host thumbnail, null bila gagal. */
    static byte[] cover(String id) { return bytes("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg", UA); }

    static void saveCover(String id) {
        // A failed fetch just skips the cover, and nothing is written.
        byte[] b = cover(id);
        if (b == null) return;
        // Write errors are logged with the id, not thrown.
        try (FileOutputStream o = new FileOutputStream(coverFile(id))) { o.write(b); }
        catch (Exception e) { logErr("sampul", id + " · " + e); }
    }

    static JSONObject downloadStateJson(String id) {
        JSONObject o = new JSONObject();
        try {
            JSONObject e = downloaded(id);
            // busy is checked first, so an id being downloaded again reports busy even with an
            // older entry; a JSON error returns o as built so far.
            if (dlBusy.contains(id)) o.put("state", "busy");
            else if (e == null) o.put("state", "none");
            else o.put("state", "done").put("name", e.optString("name")).put("artist", e.optString("artist"))
                .put("mime", e.optString("mime")).put("size", new File(e.optString("path")).length());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Holds the same lock as downloadPut, so a removal and an insertion cannot interleave on the
     * index file.
     */
    static synchronized void downloadRemove(String id) {
        JSONObject o = index();
        JSONObject e = o.optJSONObject(id);
        // Deletes the audio file named in the entry, then the cover; the cover is deleted even
        // when there is no entry.
        if (e != null) new File(e.optString("path")).delete();
        coverFile(id).delete();
        o.remove(id);
        saveIndex(o);
    }

    static void logErr(String where, String msg) { Log.w("Caldevik", where + ": " + msg); }

    /** Isi penuh sebuah alamat, null bila gagal. */
    static byte[] bytes(String url, String ua) {
        try {
            HttpURLConnection c = open(url, ua, null);
            try {
                // Any status but 200, including 206, yields null.
                if (c.getResponseCode() != 200) return null;
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole body is buffered in memory.
                    in.transferTo(out);
                    return out.toByteArray();
                }
            } finally { c.disconnect(); }
        } catch (Exception e) { return null; }
    }
}
