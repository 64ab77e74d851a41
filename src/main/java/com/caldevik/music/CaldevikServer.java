/*
 * Runs a loopback HTTP/1.1 server for the app's page. ensure starts it once on a free port. Each
 * accepted socket gets its own thread in serve, which reads the request line and headers, routes
 * by path and writes one response. API routes prefer the downloaded copy on disk and otherwise use
 * the remote source, cached per id in tracks; Backend supplies lookups, files and covers. Every
 * response carries Connection: close, so each connection serves one request.
 */
package com.caldevik.music;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Server HTTP lokal: halaman dari assets, info lagu, stream (Range diteruskan), sampul dan cek update. */
final class CaldevikServer {
    /**
     * Set by ensure; non-null means the server is already running.
     */
    private static ServerSocket server;
    private static Context app;
    /**
     * Resolved tracks by id, shared by all request threads; an entry is dropped when its source
     * URL stops answering 200 or 206.
     */
    private static final Map<String, Backend.Track> tracks = new ConcurrentHashMap<>();
    /**
     * Single range only, and either number may be empty, as in "bytes=-500" or "bytes=1000-".
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Jalankan sekali; port-nya, atau -1 bila gagal. */
    static synchronized int ensure(Context ctx) {
        // The context and Backend are refreshed on every call, even when the server already runs.
        app = ctx.getApplicationContext();
        Backend.init(app);
        if (server != null) return server.getLocalPort();
        try {
            final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!s.isClosed()) {
                    // One thread per connection; accept errors are ignored, and the loop ends only
                    // once the socket is closed.
                    try { Socket c = s.accept(); new Thread(() -> serve(c)).start(); } catch (Exception ignored) {}
                }
            }, "caldevik-server");
            // A daemon thread, so the accept loop does not keep the process alive.
            t.setDaemon(true);
            t.start();
            // server is set only after the thread starts, so a failure leaves it null and the next
            // call tries again.
            server = s;
            return s.getLocalPort();
        } catch (Exception e) {
            Backend.logErr("server", String.valueOf(e));
            return -1;
        }
    }

    private static void serve(Socket sock) {
        try (Socket so = sock; InputStream in = so.getInputStream();
             OutputStream out = new BufferedOutputStream(so.getOutputStream())) {
            String line = readLine(in), range = null;
            if (line == null) return;
            // Only Range is kept, matched without regard to case; the loop stops at the blank line
            // that ends the headers.
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); )
                if (h.toLowerCase().startsWith("range:")) range = h.substring(6).trim();
            String[] parts = line.split(" ");
            // The request target is resolved against a dummy host so Uri can split path and query;
            // a missing target means /.
            Uri u = Uri.parse("http://localhost" + (parts.length > 1 ? parts[1] : "/"));
            String path = u.getPath() == null ? "/" : u.getPath(), id = u.getQueryParameter("id");
            try {
                // Every /api/ path except /api/update needs a valid id, otherwise 400. An
                // unmatched path, including an unknown /api/ one with a valid id, is looked up as
                // an asset, with / meaning index.html.
                if (path.startsWith("/api/") && !path.equals("/api/update") && !Backend.validId(id))
                    json(out, 400, new JSONObject().put("err", "ID tidak valid"));
                else if (path.equals("/api/track")) json(out, 200, info(id));
                else if (path.equals("/api/stream")) stream(out, id, range);
                else if (path.equals("/api/cover")) cover(out, id);
                else if (path.equals("/api/update")) json(out, 200, Updater.check(app, false));
                else asset(out, path.equals("/") ? "index.html" : path.substring(1));
            } catch (Exception e) {
                // Any failure while handling becomes a 502 that carries the exception message.
                json(out, 502, new JSONObject().put("err", String.valueOf(e.getMessage())));
            }
            out.flush();
        } catch (Exception ignored) {}
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads byte by byte up to \n and drops \r; end of stream with nothing read gives null,
        // otherwise the partial line. Each byte becomes one char, so header bytes are not decoded
        // as UTF-8.
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return b.length() == 0 ? null : b.toString(); if (c != '\r') b.append((char) c); }
        return b.toString();
    }

    private static void head(OutputStream out, int code, String type, long len, String extra) throws Exception {
        // The status text is OK below 300 and Error otherwise; Content-Length is left out for a
        // negative len, such as an upstream -1. extra must be empty or end in \r\n, because the
        // final \r\n closes the headers.
        out.write(("HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + type
            + (len >= 0 ? "\r\nContent-Length: " + len : "") + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n"
            + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(OutputStream out, int code, JSONObject o) throws Exception {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        head(out, code, "application/json; charset=utf-8", b.length, "");
        out.write(b);
    }

    private static void asset(OutputStream out, String name) throws Exception {
        InputStream in;
        // A missing asset answers with a 404 JSON body.
        try { in = app.getAssets().open(name); }
        catch (Exception e) { json(out, 404, new JSONObject().put("err", "Tidak ada")); return; }
        try (InputStream a = in) {
            byte[] b = a.readAllBytes();
            // The type comes from the extension; anything else goes out as octet-stream.
            String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                : name.endsWith(".css") ? "text/css" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            head(out, 200, type + "; charset=utf-8", b.length, "");
            out.write(b);
        }
    }

    /** Judul & artis: dari unduhan bila ada (tanpa jaringan), selain itu dari sumber. */
    private static JSONObject info(String id) throws Exception {
        // The offline answer needs no network.
        JSONObject d = Backend.downloaded(id);
        if (d != null) return new JSONObject().put("id", id).put("title", d.optString("name"))
            .put("artist", d.optString("artist")).put("offline", true);
        Backend.Track t = source(id);
        return new JSONObject().put("id", id).put("title", t.title).put("artist", t.artist).put("offline", false);
    }

    private static Backend.Track source(String id) throws Exception {
        // Resolves once per id and then reuses it, so later requests skip the source lookup.
        Backend.Track t = tracks.get(id);
        if (t == null) { t = Backend.track(id); tracks.put(id, t); }
        return t;
    }

    /** Audio: salinan unduhan dari disk, selain itu diteruskan dari sumber dengan Range-nya. */
    private static void stream(OutputStream out, String id, String range) throws Exception {
        JSONObject d = Backend.downloaded(id);
        if (d != null) {
            File f = new File(d.optString("path"));
            // from and to are inclusive byte offsets; without a usable range the whole file goes
            // out with 200.
            long len = f.length(), from = 0, to = len - 1;
            Matcher m = range == null ? null : RANGE.matcher(range);
            // A header that does not match, or "bytes=-", counts as no range.
            boolean part = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (part) {
                // In the suffix form, "bytes=-500" on a 1,500,000-byte file gives from 1,499,500,
                // and a suffix longer than the file starts at 0. Otherwise an end past the file is
                // clamped, so "bytes=1000-" sends offsets 1000 to 1499999, 1,499,000 bytes.
                if (m.group(1).isEmpty()) from = Math.max(0, len - Long.parseLong(m.group(2)));
                else { from = Long.parseLong(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2))); }
                // A start past the end, such as "bytes=2000000-", gets 416 with the full length.
                if (from > to) { head(out, 416, "text/plain", 0, "Content-Range: bytes */" + len + "\r\n"); return; }
            }
            // "bytes=100-199" gives 206, Content-Length 100 and Content-Range bytes
            // 100-199/1500000.
            head(out, part ? 206 : 200, d.optString("mime", "audio/mpeg"), to - from + 1, "Accept-Ranges: bytes\r\n"
                + (part ? "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n" : ""));
            try (InputStream in = new FileInputStream(f)) {
                // from is at most len - 1 here, so the skip stays inside the file.
                in.skipNBytes(from);
                copy(in, out, to - from + 1);
            }
            return;
        }
        Backend.Track t = source(id);
        // The client's Range header goes upstream unchanged, so seeking works against the remote
        // source.
        HttpURLConnection c = Backend.open(t.url, Backend.streamUa(t.url), range);
        try {
            int code = c.getResponseCode();
            // Dropping the cached track makes the next request resolve a fresh URL.
            if (code != 200 && code != 206) { tracks.remove(id); throw new Exception("Sumber menjawab HTTP " + code); }
            String cr = c.getHeaderField("Content-Range");
            // Status, length and Content-Range pass through, and the content type falls back to
            // the track's mime.
            head(out, code, c.getContentType() != null ? c.getContentType() : t.mime, c.getContentLengthLong(),
                "Accept-Ranges: bytes\r\n" + (cr != null ? "Content-Range: " + cr + "\r\n" : ""));
            // Copies until the upstream stream ends.
            try (InputStream in = c.getInputStream()) { copy(in, out, Long.MAX_VALUE); }
        } finally { c.disconnect(); }
    }

    private static void copy(InputStream in, OutputStream out, long max) throws Exception {
        byte[] b = new byte[65536];
        // Each read asks for the smaller of the buffer size and what is left, so exactly max bytes
        // go out unless the input ends first.
        for (int n; max > 0 && (n = in.read(b, 0, (int) Math.min(b.length, max))) > 0; max -= n) out.write(b, 0, n);
    }

    private static void cover(OutputStream out, String id) throws Exception {
        File f = Backend.coverFile(id);
        // A saved cover comes first; otherwise the cover is fetched live and not stored.
        byte[] b = f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : Backend.cover(id);
        if (b == null) { json(out, 404, new JSONObject().put("err", "Sampul tidak ada")); return; }
        // Lets the page cache covers for a day, 86400 seconds.
        head(out, 200, "image/jpeg", b.length, "Cache-Control: max-age=86400\r\n");
        out.write(b);
    }
}
