/*
 * Hosts the whole app UI in one WebView that loads a page from a local server started by
 * CaldevikServer.ensure, and exposes a Bridge object to that page as CaldevikApp. The page calls
 * Bridge methods for native work such as playback metadata, downloads, update installs, sharing,
 * bar colors, picture-in-picture and opening links. Results flow back by evaluating the JavaScript
 * globals caldevikUpd, caldevikDl, caldevikCmd and __pipResult on the UI thread. The static sWeb
 * lets send reach the current WebView from outside the activity, and onDestroy clears it only
 * while it still points at this instance's WebView. A downloaded update APK waits in pendingApk
 * until install permission exists, and onResume retries the install.
 */
package com.caldevik.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {

    /**
     * Pending file-chooser callback of the page; onActivityResult nulls it before answering, so
     * each callback gets at most one result.
     */
    public ValueCallback<Uri[]> mFileChooserCallback;
    /**
     * Request code that onActivityResult matches to decide a result belongs to the file chooser.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 9001;
    private WebView web;
    /**
     * Shared by every instance so the static send can reach the page; each onCreate overwrites it
     * with its own WebView.
     */
    private static WebView sWeb;
    /**
     * Update file waiting for the system installer; set by the installUpdate worker thread and
     * cleared by launchInstall just before the installer starts.
     */
    private File pendingApk;

    /** Kirim perintah ke halaman lewat window.caldevikCmd. */
    static void send(final String cmd) {
        // Posts to the main looper because evaluateJavascript must run on the WebView's thread
        // while send may be called from any thread. With no registered WebView the command is
        // dropped, and the window.caldevikCmd&& guard keeps the call harmless before the page
        // defines its handler.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebView w = sWeb;
            if (w != null) w.evaluateJavascript(
                "window.caldevikCmd&&window.caldevikCmd('" + cmd + "')", null);
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // gelap dari awal — tanpa kilatan putih saat layar pembuka
        getWindow().setStatusBarColor(Color.parseColor("#0a0a12"));
        getWindow().setNavigationBarColor(Color.parseColor("#0a0a12"));
        // Registering here means a newer instance takes over send, and an older instance's
        // onDestroy then sees sWeb differs from its own web and leaves it.
        web = new WebView(this); sWeb = web;
        web.setBackgroundColor(Color.parseColor("#0a0a12"));
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio without a user tap; JavaScript and DOM storage are needed for
        // the page to run and keep its data.
        s.setMediaPlaybackRequiresUserGesture(false);

        // Every @JavascriptInterface method of Bridge becomes CaldevikApp.name in the page; those
        // calls arrive on a WebView background thread, which is why most of them hop to the UI
        // thread with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "CaldevikApp");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                String host = u.getHost();
                if ("127.0.0.1".equals(host) || "localhost".equals(host)) return false; // server lokal tetap di dalam aplikasi

                try {
                    new CustomTabsIntent.Builder()
                        .build().launchUrl(MainActivity.this, u); 
                } catch (Exception e) {
                    // If neither a Custom Tab nor a VIEW intent can open the link it is dropped;
                    // returning true still stops the WebView from navigating away.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e2) {}
                }
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only a failing main-frame load replaces the page, so a broken image or script
                // leaves the app as it is; the inline page reuses the dark background.
                if (r.isForMainFrame()) v.loadDataWithBaseURL(null,
                    "<body style='background:#0a0a12;color:#f5f5fb;font-family:sans-serif;text-align:center;padding:60px 20px'>"
                    + "<h3>Gagal memuat aplikasi</h3><p>Tutup aplikasi lalu buka lagi.</p></body>",
                    "text/html", "utf-8", null);
            }
        });

        // onActivityResult below answers mFileChooserCallback for FILE_CHOOSER_REQUEST_CODE.
        web.setWebChromeClient(new FileChromeClient(this));
        
        try {
            Intent i = new Intent(this, PlaybackService.class);
            // From API 26 a service started this way must use startForegroundService; any
            // exception is swallowed so a failed start does not stop the UI from loading.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Exception e) {}
        
        // A negative port means the server failed; the toast shows and the WebView stays on its
        // dark background with nothing loaded.
        int port = CaldevikServer.ensure(this);
        if (port < 0) { Toast.makeText(this, "Server internal gagal dimulai", Toast.LENGTH_LONG).show(); return; }
        // Uses localhost so the override check above keeps every in-app navigation inside the
        // WebView.
        web.loadUrl("http://localhost:" + port + "/");
    }

    /** Progres + status pasca-pasang ke halaman. */
    private void sendUpdate(final String json) {
        // json is spliced in as a JavaScript object literal, so callers must pass valid JSON;
        // error text goes through JSONObject.quote for that reason. Worker threads call this,
        // hence runOnUiThread.
        final String js = "window.caldevikUpd&&window.caldevikUpd(" + json + ")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** Status unduhan ke halaman. */
    private void sendDownload(final String id, final String json) {
        // Object.assign merges the quoted id into the payload, e.g. id abc with {"p":42} reaches
        // the page as {id:"abc",p:42}.
        final String js = "window.caldevikDl&&window.caldevikDl(Object.assign({id:"
            + JSONObject.quote(id) + "}," + json + "))";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** Serahkan APK ke installer sistem. */
    private void launchInstall() {
        // Returns at once without a pending file, so onResume and the download thread can both
        // call it freely.
        if (pendingApk == null) return;
        // Android 8+: izin "Pasang aplikasi tak dikenal" belum ada → bawa ke layar izinnya
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            // Reports perm to the page and keeps pendingApk, so onResume retries once the user
            // comes back from the settings screen with permission granted.
            sendUpdate("{\"perm\":true}");
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())));
            return;
        }
        try {
            // A content URI from the app's own provider plus a read grant lets the installer read
            // a file from private cache; if this step throws, pendingApk stays set and onResume
            // can try again.
            Uri u = FileProvider.getUriForFile(this, getPackageName() + ".fp", pendingApk);
            Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(u, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Cleared before startActivity so returning from the installer does not reopen it; if
            // startActivity throws the file is already cleared. done means the installer was
            // launched, not that installation finished.
            pendingApk = null;
            startActivity(i);
            sendUpdate("{\"done\":true}");
        } catch (Exception e) {
            // String.valueOf turns a null message into the text null so quoting never fails.
            sendUpdate("{\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    @Override protected void onResume() {
        // Repeats launchInstall's permission test so onResume only calls it when the install can
        // go ahead, instead of sending the user to the settings screen on every resume.
        super.onResume();
        // baru kembali dari layar izin pasang → installer langsung terbuka
        if (pendingApk != null && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls()))
            launchInstall();
    }

    @Override public void onBackPressed() {
        // At the root of page history the task is moved to the background instead of finishing, so
        // the activity and its WebView are kept.
        if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
    }

    @Override protected void onDestroy() {
        // Only the instance that still owns sWeb stops the playback service; a newer instance
        // keeps playback running.
        if (sWeb == web) { // bukan bila jendela baru (popupApp) sudah mengambil alih
            sWeb = null;
            stopService(new Intent(this, PlaybackService.class));
        }
        // The WebView is destroyed in every case, whether or not this instance owned sWeb.
        web.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // Copied and nulled before delivery so a second result for the same request finds no
            // callback.
            ValueCallback<Uri[]> callback = mFileChooserCallback;
            if (callback != null) {
                mFileChooserCallback = null;
                // parseResult turns the activity result code and intent into the Uri array the
                // page's chooser expects.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Leaving picture-in-picture removes the page's pipmode class; nothing is done natively on
        // entering.
        if (!isInPictureInPictureMode && web != null) {
            web.evaluateJavascript("document.body.classList.remove('pipmode')", null);
        }
    }

    /**
     * Methods of the object registered as CaldevikApp; each runs on a WebView background thread,
     * so UI work is posted and slow work gets its own thread.
     */
    class Bridge {
        /** Halaman memberi tahu metadata+posisi lagu untuk notifikasi. */
        @JavascriptInterface
        public void setMedia(String title, String artist, String id, boolean playing,
                             double dur, double pos, double rate, String lyric) {
            // Forwards metadata as a caldevik.META intent; dur and pos are truncated to whole
            // numbers, e.g. 183.9 becomes 183, and rate becomes a float. Failures are swallowed
            // with no reply.
            try {
                Intent i = new Intent(MainActivity.this, PlaybackService.class);
                i.setAction("caldevik.META");
                i.putExtra("title", title); i.putExtra("artist", artist); i.putExtra("id", id);
                i.putExtra("playing", playing); i.putExtra("dur", (long) dur); i.putExtra("pos", (long) pos);
                i.putExtra("rate", (float) rate); i.putExtra("lyric", lyric);
                startService(i);
            } catch (Exception e) {}
        }

        /** Konfigurasi Firebase untuk halaman. */
        @JavascriptInterface public String cfg() {
            // Returns a fixed JSON string with apiKey and project fields for the page to parse.
            return "{\"apiKey\":\"YOUR_FIREBASE_API_KEY\",\"project\":\"YOUR_FIREBASE_PROJECT_ID\"}";
        }

        /** Masuk dengan akun Google (GoogleAuth), dijalankan di thread utama. */
        @JavascriptInterface public void googleSignIn() {
            // Runs the sign-in helper on the UI thread, passing the activity and this WebView.
            runOnUiThread(() -> GoogleAuth.signIn(MainActivity.this, web));
        }

        // status mode pemutaran (acak/ulang) → layanan pemutaran
        @JavascriptInterface
        public void setMode(boolean shuffle, int rep) {
            // Forwards shuffle and rep unchanged as a caldevik.MODE intent; errors are swallowed.
            try {
                Intent i = new Intent(MainActivity.this, PlaybackService.class)
                    .setAction("caldevik.MODE");
                i.putExtra("shuffle", shuffle); i.putExtra("rep", rep);
                startService(i);
            } catch (Exception e) {}
        }

        /** Unduh APK, lempar ke installer. Alamatnya wajib alamat update kita sendiri — kalau tidak,
         *  halaman rusak/disusupi bisa menyuruh aplikasi memasang apa pun. */
        @JavascriptInterface
        public void installUpdate(final String url) {
            // A null address is rejected too; refusals are reported through caldevikUpd as err.
            if (url == null || !url.startsWith("https://music-updates.example/")) {
                sendUpdate("{\"err\":\"Alamat update tidak dikenali\"}");
                return;
            }
            // Network access cannot run on the main thread, so download and checks run on a new
            // thread and report through sendUpdate.
            new Thread(() -> {
                try {
                    File d = new File(getCacheDir(), "updates"); d.mkdirs();
                    // update lama sudah terpasang — berkasnya sampah, buang
                    File[] old = d.listFiles();
                    // Emptying the updates folder first keeps only the newest APK in cache.
                    if (old != null) for (File o : old) o.delete();
                    File f = new File(d, "CaldevikMusic.apk");
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    // Fails if connecting takes over 15 seconds or any single read stalls over 20
                    // seconds.
                    c.setConnectTimeout(15000); c.setReadTimeout(20000);
                    c.setRequestProperty("User-Agent", "CaldevikMusicApp");
                    // Only 200 is accepted; the error text carries the actual code.
                    if (c.getResponseCode() != 200) throw new Exception("Server menjawab " + c.getResponseCode());
                    // total is -1 when the server sends no length; last lets only changed
                    // percentages be sent.
                    long total = c.getContentLengthLong(), got = 0; int last = -1;
                    try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                        byte[] bu = new byte[65536]; int n;
                        while ((n = in.read(bu)) > 0) {
                            out.write(bu, 0, n); got += n;
                            // Example: total 5000000 and 65536 bytes read gives 6553600 / 5000000
                            // = 1. With unknown length p stays 0 and is sent once, and at most 101
                            // distinct values are sent.
                            int p = total > 0 ? (int) (got * 100 / total) : 0;
                            if (p != last) { last = p; sendUpdate("{\"p\":" + p + "}"); }
                        }
                    }
                    // A file under 100000 bytes is treated as a cut-off download and never reaches
                    // the installer.
                    if (f.length() < 100000) throw new Exception("File update tidak lengkap");
                    // Set before posting launchInstall so the UI thread finds the file.
                    pendingApk = f;
                    runOnUiThread(MainActivity.this::launchInstall);
                } catch (Exception e) {
                    sendUpdate("{\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }
            }).start();
        }

        /** Unduh satu lagu ke folder unduhan. Progres & hasil via caldevikDl. */
        @JavascriptInterface
        public void downloadTrack(final String id, final String title, final String artist) {
            // String.valueOf lets a null id still get an error message.
            if (!Backend.validId(id)) { sendDownload(String.valueOf(id), "{\"err\":\"ID tidak valid\"}"); return; }
            // dlBusy.add acts as a claim: when it returns false a download for this id is running,
            // so only that stage is reported. The finally block releases the claim on every exit
            // path of the thread.
            if (!Backend.dlBusy.add(id)) { sendDownload(id, "{\"stage\":\"Unduhan lagu ini sedang berjalan...\"}"); return; }
            new Thread(() -> {
                // Fixed desktop user agent used only with the fromYtmp3 source.
                final String ua = "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0";
                Backend.Track t = null; HttpURLConnection c = null; File tmp = null;
                try {
                    // Decides the user agent and last flag given to saveChunked and the src label
                    // reported at the end.
                    boolean fromYtmp3 = false;
                    try {
                        sendDownload(id, "{\"stage\":\"Mencari sumber audio...\"}");
                        // Three tiers are tried in order: Backend.track(id), Backend.track(id,
                        // true), then Backend.fromYtmp3(id). 200 and 206 both count as success;
                        // any other code or exception is logged and the next tier tried, and only
                        // the last tier's failure reaches the outer catch.
                        t = Backend.track(id);
                        c = Backend.openFirst(t.url, Backend.streamUa(t.url));
                        final int sc0 = c.getResponseCode();
                        if (sc0 != 200 && sc0 != 206) { c.disconnect(); throw new Exception("HTTP " + sc0); }
                    } catch (Exception pe) {
                        Log.w("CaldevikDl", "sumber utama gagal: " + pe);
                        Backend.logErr("unduh", id + " · sumber utama gagal: " + pe);
                        // sumber utama gagal → coba sumber alternatif
                        boolean streamOk = false;
                        try {
                            sendDownload(id, "{\"stage\":\"Mencoba sumber alternatif...\"}");
                            t = Backend.track(id, true);
                            c = Backend.openFirst(t.url, Backend.streamUa(t.url));
                            final int sc0 = c.getResponseCode();
                            if (sc0 != 200 && sc0 != 206) { c.disconnect(); throw new Exception("HTTP " + sc0); }
                            streamOk = true;
                        } catch (Exception pe2) {
                            Log.w("CaldevikDl", "sumber alternatif gagal: " + pe2);
                            Backend.logErr("unduh", id + " · sumber alternatif gagal: " + pe2);
                        }
                        if (!streamOk) {
                            // alternatif juga gagal → sumber cadangan
                            sendDownload(id, "{\"stage\":\"Sumber utama gagal, mencoba cadangan (bisa sampai 1 menit)...\"}");
                            // Last tier opened with openFull and the fixed user agent; its failure
                            // ends the download.
                            t = Backend.fromYtmp3(id);
                            fromYtmp3 = true;
                            c = Backend.openFull(t.url, ua);
                            final int sc = c.getResponseCode();
                            if (sc != 200 && sc != 206) { c.disconnect(); throw new Exception("Sumber cadangan menolak (HTTP " + sc + ")"); }
                        }
                    }
                    sendDownload(id, "{\"stage\":\"Mengunduh...\"}");
                    final String ext = Backend.extFor(t.mime);
                    // The page's title wins unless it is null or blank; then the track's own title
                    // is used.
                    final String nameSrc = title != null && !title.trim().isEmpty() ? title : t.title;
                    final File dir = Backend.downloadDir();
                    dir.mkdirs();
                    // Writing to id.part means a half-finished file never has the final name; the
                    // catch below deletes it on failure.
                    tmp = new File(dir, id + ".part");
                    // Passes the open connection, the user agent matching how it was opened, and
                    // true only for the first two tiers; progress values go to the page as p.
                    Backend.saveChunked(c, t.url, fromYtmp3 ? ua : Backend.streamUa(t.url), tmp, !fromYtmp3,
                        id, p -> sendDownload(id, "{\"p\":" + p + "}"));
                    File dest = new File(dir, id + "." + ext);
                    // An earlier file for the same id is removed so the rename can put the new one
                    // in its place; a failed rename throws.
                    if (dest.exists()) dest.delete();
                    if (!tmp.renameTo(dest)) throw new Exception("Gagal menyimpan file");
                    // Artist falls back from the page's value to the track's to an empty string,
                    // and the MIME type defaults to audio/mpeg.
                    Backend.downloadPut(id, dest.getAbsolutePath(), Backend.safeName(nameSrc),
                        artist != null ? artist : (t.artist != null ? t.artist : ""),
                        t.mime != null ? t.mime : "audio/mpeg");
                    Backend.saveCover(id);
                    // src is cadangan only for the fromYtmp3 tier; both first tiers report utama.
                    sendDownload(id, "{\"done\":true,\"src\":" + JSONObject.quote(fromYtmp3 ? "cadangan" : "utama") + "}");
                } catch (Exception e) {
                    Log.w("CaldevikDl", "unduhan gagal: " + e);
                    Backend.logErr("unduh", id + " · unduhan gagal: " + e);
                    if (tmp != null) tmp.delete();
                    sendDownload(id, "{\"err\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                } finally { Backend.dlBusy.remove(id); }
            }).start();
        }

        /** Lepas arsip unduhan. Balasannya via caldevikDl {removed:true}. */
        @JavascriptInterface
        public void removeDownload(final String id) {
            // An invalid id is ignored with no reply; removal runs off the bridge thread and the
            // reply follows it.
            if (!Backend.validId(id)) return;
            new Thread(() -> { Backend.downloadRemove(id); sendDownload(id, "{\"removed\":true}"); }).start();
        }

        /** Status unduhan kini. Sinkron. */
        @JavascriptInterface
        public String downloadState(String id) {
            // Answered synchronously on the bridge thread; an invalid id reports state none
            // without touching Backend.
            return Backend.validId(id) ? Backend.downloadStateJson(id).toString() : "{\"state\":\"none\"}";
        }

        /** Warna bar sistem (status atas + navigasi bawah) dan latar WebView. */
        @JavascriptInterface
        public void setBars(final String bg, final boolean light) {
            // parseColor throws on a malformed color, and the catch then leaves bars and
            // background unchanged.
            runOnUiThread(() -> {
                try {
                    int c = Color.parseColor(bg);
                    getWindow().setStatusBarColor(c);
                    getWindow().setNavigationBarColor(c);
                    web.setBackgroundColor(c);
                    int f = 0;
                    if (light) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // ikon status hitam
                    if (light && Build.VERSION.SDK_INT >= 26) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; // ikon navigasi hitam
                    // The flag set replaces the previous one, so light=false clears both light
                    // flags and the icons turn back to light-on-dark.
                    getWindow().getDecorView().setSystemUiVisibility(f);
                } catch (Exception e) {}
            });
        }

        @JavascriptInterface
        public void shareImage(final String b64, final String text) {
            // Decoding and writing run off the UI thread; the PNG always overwrites the same cache
            // file, and any failure, such as bad Base64, is swallowed with no reply.
            new Thread(() -> {
                try {
                    byte[] b = Base64.decode(b64, Base64.DEFAULT);
                    File d = new File(getCacheDir(), "share"); d.mkdirs();
                    File f = new File(d, "a-m-rekap.png");
                    try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
                    Uri u = FileProvider.getUriForFile(MainActivity.this,
                        getPackageName() + ".fp", f);
                    runOnUiThread(() -> {
                        Intent i = new Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, u)
                            .putExtra(Intent.EXTRA_TEXT, text)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The chooser is started on the UI thread with a read grant so the target
                        // app can open the cached file through the provider URI.
                        startActivity(Intent.createChooser(i, "Bagikan rekap"));
                    });
                } catch (Exception e) {}
            }).start();
        }

        @JavascriptInterface
        public void share(final String text) {
            runOnUiThread(() -> {
                // Sends plain text through the system chooser.
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(i, "Bagikan"));
            });
        }

        @JavascriptInterface
        public void askNotif() {
            runOnUiThread(() -> {
                // The notification permission only exists as a runtime request from API 33; on
                // older versions nothing happens.
                if (Build.VERSION.SDK_INT >= 33)
                    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
            });
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // The prefix test admits http and https; the link always goes to an external VIEW
            // intent, unlike taps inside the page.
            if (url == null || !url.startsWith("http")) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception e) {}
            });
        }

        @JavascriptInterface
        public void copy(String text) {
            runOnUiThread(() -> {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Puts the text on the clipboard as plain text and confirms with a short toast.
                cm.setPrimaryClip(ClipData.newPlainText("A & M Project", text));
                Toast.makeText(MainActivity.this, "Disalin", Toast.LENGTH_SHORT).show();
            });
        }

        /** Minta Picture-in-Picture. Hasil balik lewat window.__pipResult(boolean).
         *  Auto-enter diaktifkan di Android 12+ (lihat setPipAuto). */
        @JavascriptInterface
        public boolean enterPip() {
            // Returns true once the request is posted, before the outcome is known; the actual
            // result reaches the page later through __pipResult. Below API 26 it returns false at
            // once.
            if (Build.VERSION.SDK_INT >= 26) {
                runOnUiThread(() -> {
                    try {
                        if (Build.VERSION.SDK_INT >= 26) {
                            PictureInPictureParams.Builder pb = new PictureInPictureParams.Builder()
                                .setAspectRatio(new Rational(16, 9));
                            // On API 31 and later auto-enter is switched on along with the 16:9
                            // request.
                            if (Build.VERSION.SDK_INT >= 31) pb.setAutoEnterEnabled(true);
                            boolean ok = enterPictureInPictureMode(pb.build());
                            if (web != null) web.evaluateJavascript(ok
                                ? "window.__pipResult && window.__pipResult(true)"
                                : "window.__pipResult && window.__pipResult(false)", null);
                        }
                    } catch (Exception e) {
                        // Any exception while entering reports false to the page so it is not left
                        // waiting.
                        try { if (web != null) web.evaluateJavascript(
                            "window.__pipResult && window.__pipResult(false)", null); } catch (Exception ignore) {}
                    }
                });
                return true;
            }
            return false;
        }

        /** Buka URL di peramban sendiri (BrowserActivity), dengan CustomTabs
         *  sebagai cadangan bila BrowserActivity gagal dibuka. */
        @JavascriptInterface
        public void openBrowser(final String url) {
            // Three fallbacks in order: the app's BrowserActivity, a Custom Tab, then any app that
            // can view the link; if all fail nothing happens.
            if (url == null || !url.startsWith("http")) return;
            runOnUiThread(() -> {
                try {
                    Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                } catch (Exception e) {
                    // cadangan: CustomTabs, lalu peramban luar
                    try {
                        new CustomTabsIntent.Builder()
                            .build().launchUrl(MainActivity.this, Uri.parse(url));
                    } catch (Exception e2) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                        catch (Exception e3) {}
                    }
                }
            });
        }

        /** Buka URL di CustomTabs, dengan peramban luar sebagai cadangan. */
        @JavascriptInterface
        public void openCustomTab(final String url) {
            // A Custom Tab first, an external VIEW intent second; failures are swallowed.
            if (url == null || !url.startsWith("http")) return;
            runOnUiThread(() -> {
                try {
                    new CustomTabsIntent.Builder()
                        .build().launchUrl(MainActivity.this, Uri.parse(url));
                } catch (Exception e) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception e2) {}
                }
            });
        }

        /** Android 8+ : buka aplikasi ini dalam jendela mengambang (freeform). Hanya berfungsi
         *  di perangkat yang mendukung. Hasil: returns true jika diminta. */
        @JavascriptInterface
        public boolean popupApp() {
            // Returns false below API 26, when the device lacks freeform window support, or when
            // starting fails.
            if (Build.VERSION.SDK_INT < 26) return false;
            try {
                boolean freeform = getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT);
                if (!freeform) return false;
                // Starts a new instance in a cleared task, which finishes this one; the new
                // onCreate sets sWeb, so this instance's onDestroy leaves sWeb and the playback
                // service alone.
                Intent i = new Intent(MainActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ActivityOptions opts = ActivityOptions.makeBasic();
                opts.setLaunchWindowingMode(5); // mode jendela freeform
                startActivity(i, opts.toBundle());
                return true;
            } catch (Exception e) { return false; }
        }

        /** Aktifkan/nonaktifkan auto-enter PiP (Android 12+). */
        @JavascriptInterface
        public void setPipAuto(boolean on) {
            // Only API 31 and later change anything; the aspect ratio is reset to 16:9 each time
            // along with the auto-enter flag.
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    PictureInPictureParams p = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9))
                        .setAutoEnterEnabled(on)
                        .build();
                    setPictureInPictureParams(p);
                } catch (Exception e) {}
            }
        }
    }
}
