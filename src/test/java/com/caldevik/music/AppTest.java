/*
 * Robolectric tests that drive the app end to end through page calls and the local server. setUp
 * writes a song, a track table, a cover, an update manifest and an APK into a temporary folder,
 * starts Hosts on it and creates a fresh Device. Tests read the last script sent to the page
 * through last() and fetch server paths with get(). Adding a host to Hosts.refused is how the
 * tests steer downloads onto the alternative and converter sources.
 */
package com.caldevik.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.caldevik.stubs.Device;
import com.caldevik.stubs.DeviceWebView;
import com.caldevik.stubs.Hosts;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs on Robolectric with the DeviceWebView shadows registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.Chooser.class})
public class AppTest {
    // Two valid 11-character ids: A has a song and a cover in setUp, and B has neither.
    static final String A = "aaaaaaaaaa1", B = "bbbbbbbbbb2";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Device d;
    // 1,500,000 bytes, more than one 1,048,576-byte chunk, so a chunked download of it needs a
    // second range request.
    byte[] song = new byte[1_500_000];

    @Before public void setUp() throws Exception {
        File dir = tmp.getRoot();
        // Seed 1 gives the same song bytes on every run, so ranges can be compared exactly.
        new Random(1).nextBytes(song);
        Files.write(new File(dir, "a.mp3").toPath(), song);
        Files.write(new File(dir, "tracks.tsv").toPath(), (A + "\ta.mp3\tLagu Satu\tPenyanyi\n").getBytes());
        new File(dir, "covers").mkdir();
        Files.write(new File(dir, "covers/" + A + ".jpg").toPath(), new byte[]{1, 2, 3});
        // Release manifest: the tests expect tag v1.0.1 to read as 101, the 700-character body to
        // be cut to 600, and the .apk asset to win over a.txt.
        Files.write(new File(dir, "update.json").toPath(), ("{\"tag_name\":\"v1.0.1\",\"html_url\":\"https://x/rel\",\"body\":\"" + "n".repeat(700)
            + "\",\"assets\":[{\"name\":\"a.txt\",\"browser_download_url\":\"u1\"},{\"name\":\"A.apk\",\"browser_download_url\":\"https://music-updates.example/A.apk\"}]}").getBytes());
        new File(dir, "apk").mkdir();
        // Only 5000 bytes, which the install test expects to be rejected as incomplete.
        Files.write(new File(dir, "apk/A.apk").toPath(), new byte[5000]);
        // Refused hosts and recorded scripts are static, so they are cleared before each test.
        Hosts.refused.clear();
        Hosts.start(dir);
        DeviceWebView.scripts.clear();
        // each test has its own cache dir; FileProvider keeps the first one it saw
        java.lang.reflect.Field c = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        c.setAccessible(true);
        ((java.util.Map<?, ?>) c.get(null)).clear();
        d = new Device();
    }

    // The latest script sent to the page, or empty when none has been sent.
    String last() { return DeviceWebView.scripts.isEmpty() ? "" : DeviceWebView.scripts.get(DeviceWebView.scripts.size() - 1); }

    HttpURLConnection get(String path, String range) throws Exception {
        // The WebView's loaded page is the local server root, so paths resolve against it.
        String page = shadowOf(d.web()).getLastLoadedUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(page + path).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    @Test public void startServesPageTrackInfoAndRangedStream() throws Exception {
        // The page is served from the local server on some port.
        assertTrue(shadowOf(d.web()).getLastLoadedUrl().matches("http://localhost:\\d+/"));
        assertTrue(new String(get("", null).getInputStream().readAllBytes()).contains("caldevikCmd"));
        JSONObject t = new JSONObject(new String(get("api/track?id=" + A, null).getInputStream().readAllBytes()));
        assertEquals("Lagu Satu", t.getString("title"));
        assertEquals("Penyanyi", t.getString("artist"));
        // bytes=100-199 must return 206 with exactly song[100..199].
        HttpURLConnection c = get("api/stream?id=" + A, "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertArrayEquals(java.util.Arrays.copyOfRange(song, 100, 200), c.getInputStream().readAllBytes());
        // A short id fails validation with 400; B is valid but has no source, so its lookup error
        // becomes 502.
        assertEquals(400, get("api/track?id=bad", null).getResponseCode());
        assertEquals(502, get("api/track?id=" + B, null).getResponseCode());
    }

    // A download report is final once it carries done or err.
    boolean finished() { return last().contains("\"done\"") || last().contains("\"err\""); }

    @Test public void downloadFallsBackAndServesOfflineCopy() throws Exception {
        // Validation happens before any download work.
        d.call("downloadTrack", "bad", "", "");
        assertTrue(last().contains("ID tidak valid"));
        // With the primary source refused, the download has to fall back.
        Hosts.refused.add(Hosts.PIPED);
        d.call("downloadTrack", A, "", null);
        // The second call overlaps the first and must be told a download is already running, while
        // the state reads busy.
        d.call("downloadTrack", A, "", null);
        assertTrue(DeviceWebView.scripts.stream().anyMatch(s -> s.contains("sedang berjalan")));
        assertEquals("busy", new JSONObject((String) d.call("downloadState", A)).getString("state"));
        assertTrue(d.waitFor(this::finished, 20000));
        // The final report must carry src utama, and an earlier message must mention the
        // alternative source.
        assertTrue(last(), last().contains("\"src\":\"utama\""));
        assertTrue(DeviceWebView.scripts.stream().anyMatch(s -> s.contains("sumber alternatif")));
        JSONObject st = new JSONObject((String) d.call("downloadState", A));
        assertEquals("done", st.getString("state"));
        assertEquals("Lagu Satu", st.getString("name"));
        // The stored file has the full song length.
        assertEquals(song.length, st.getLong("size"));
        // With both APIs refused, streaming must come from the downloaded copy on disk.
        Hosts.refused.add(Hosts.INVIDIOUS);
        // An open-ended range from 1000 returns the remaining 1,499,000 bytes.
        HttpURLConnection c = get("api/stream?id=" + A, "bytes=1000-");
        assertEquals(206, c.getResponseCode());
        assertEquals(song.length - 1000, c.getInputStream().readAllBytes().length);
        // The saved cover bytes {1, 2, 3} are served.
        assertArrayEquals(new byte[]{1, 2, 3}, get("api/cover?id=" + A, null).getInputStream().readAllBytes());
        d.call("removeDownload", A);
        assertTrue(d.waitFor(() -> last().contains("removed"), 5000));
        assertEquals("none", new JSONObject((String) d.call("downloadState", A)).getString("state"));
        // Removal leaves no file, audio or cover, whose name starts with the id.
        assertEquals(0, Backend.downloadDir().listFiles((f, n) -> n.startsWith(A)).length);
    }

    @Test public void converterIsTheLastSourceAndFailureRemovesPart() throws Exception {
        // With both APIs refused, only the converter is left.
        Hosts.refused.add(Hosts.PIPED); Hosts.refused.add(Hosts.INVIDIOUS);
        d.call("downloadTrack", A, "Judul", "Artis");
        assertTrue(d.waitFor(this::finished, 30000));
        assertTrue(last(), last().contains("\"src\":\"cadangan\""));
        // Converter output is stored as an mp3.
        assertTrue(new File(Backend.downloadDir(), A + ".mp3").isFile());
        DeviceWebView.scripts.clear();
        d.call("downloadTrack", B, "", "");
        assertTrue(d.waitFor(this::finished, 30000));
        assertTrue(last(), last().contains("\"err\""));
        // A failed download must not leave its .part file behind.
        assertFalse(new File(Backend.downloadDir(), B + ".part").exists());
    }

    @Test public void nowPlayingModesControlsAndWidget() throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(Device.app());
        int w = shadowOf(m).createWidget(CaldevikWidget.class, R.layout.widget);
        // A freshly placed widget shows the default title from onUpdate.
        assertEquals("A & M Project", ((TextView) shadowOf(m).getViewFor(w).findViewById(R.id.w_title)).getText().toString());
        // Title, artist, id, playing, then three numbers and a lyric line.
        d.call("setMedia", "Lagu Satu", "Penyanyi", A, true, 200000.0, 1000.0, 1.0, "baris lirik");
        d.call("setMode", true, 2);
        // Notification 1 shows the lyric line as its text and the artist as subtext; actions 0, 2
        // and 4 carry the shuffle, pause and repeat titles.
        Notification n = shadowOf(Device.app().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Lagu Satu", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("baris lirik", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Penyanyi", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Acak: nyala", n.actions[0].title.toString());
        assertEquals("Jeda", n.actions[2].title.toString());
        assertEquals("Ulangi 1 lagu", n.actions[4].title.toString());
        // The test waits for the large icon, which is set after the notification is first posted.
        assertTrue(d.waitFor(() -> shadowOf(Device.app().getSystemService(NotificationManager.class)).getNotification(1).getLargeIcon() != null, 5000));
        assertEquals("Penyanyi", ((TextView) shadowOf(m).getViewFor(w).findViewById(R.id.w_artist)).getText().toString());
        // A notification button, a media-session seek and the widget's next button each reach the
        // page as a quoted command.
        n.actions[2].actionIntent.send(); d.settle();
        assertTrue(last().contains("'pause'"));
        d.sessionCallback().onSeekTo(5000); d.settle();
        assertTrue(last().contains("'seek:5000'"));
        shadowOf(m).getViewFor(w).findViewById(R.id.w_next).performClick(); d.settle();
        assertTrue(last().contains("'next'"));
        DeviceWebView.scripts.clear();
        // Audio becoming noisy pauses playback while it is playing.
        d.activity.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)); d.settle();
        assertTrue(last().contains("'pause'"));
        // Once setMedia reports not playing, the same broadcast sends nothing.
        d.call("setMedia", "Lagu Satu", "Penyanyi", A, false, 200000.0, 1000.0, 1.0, "");
        DeviceWebView.scripts.clear();
        d.activity.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)); d.settle();
        assertEquals("", last());
    }

    @Test public void updaterRulesAndNotifications() throws Exception {
        java.lang.reflect.Field f = PlaybackService.class.getDeclaredField("updater");
        f.setAccessible(true);
        // The running service's private updater thread, read by reflection.
        Thread six = (Thread) f.get(d.service.get());
        while (six.getState() != Thread.State.TIMED_WAITING) Thread.sleep(10);   // its first check is done
        // Uses the manifest from setUp: version 101, the APK link and notes cut to 600 characters.
        JSONObject u = Updater.check(Device.app(), true);
        assertEquals(101, u.getInt("latest"));
        assertTrue(u.getBoolean("available"));
        assertEquals("https://music-updates.example/A.apk", u.getString("url"));
        assertEquals(600, u.getString("notes").length());
        NotificationManager nm = Device.app().getSystemService(NotificationManager.class);
        // Notification 2 announces the update.
        assertNotNull(shadowOf(nm).getNotification(2));
        nm.cancel(2);
        // A second check for the same version posts no new notice.
        Updater.check(Device.app(), true);
        assertNull("one notice per version", shadowOf(nm).getNotification(2));
        // With the update host refused, /api/update still answers with latest, while a check with
        // true reports an error.
        Hosts.refused.add(Hosts.UPDATES);
        assertTrue(new JSONObject(new String(get("api/update", null).getInputStream().readAllBytes())).has("latest"));
        assertTrue(Updater.check(Device.app(), true).has("error"));
    }

    @Test public void installUpdateRefusesAndAsksPermission() throws Exception {
        // A URL on an unrecognised host is rejected before any download.
        d.call("installUpdate", "https://evil.example/A.apk");
        assertTrue(last().contains("tidak dikenali"));
        DeviceWebView.scripts.clear();
        // The 5000-byte APK is reported as incomplete.
        d.call("installUpdate", "https://music-updates.example/A.apk");
        assertTrue(d.waitFor(() -> last().contains("err"), 5000));
        assertTrue(last().contains("tidak lengkap"));
        // A 200,000-byte APK passes, and the app then asks for install permission.
        Files.write(new File(tmp.getRoot(), "apk/A.apk").toPath(), new byte[200000]);
        d.call("installUpdate", "https://music-updates.example/A.apk");
        assertTrue(d.waitFor(() -> last().contains("perm"), 5000));
        // After permission is granted, pausing and resuming the activity lets the install finish.
        shadowOf(Device.app().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(Device.app()).clearNextStartedActivities();
        d.controller.pause().resume(); d.settle();
        assertTrue(last(), last().contains("done"));
        Intent i = shadowOf(Device.app()).getNextStartedActivity();
        // The installer receives a FileProvider content URI under updates.
        assertEquals("content://com.caldevik.music.fp/updates/CaldevikMusic.apk", i.getData().toString());
    }

    @Test public void signInWithAndWithoutAccount() throws Exception {
        // With no account on the device the page gets an error.
        d.call("googleSignIn");
        assertTrue(d.waitFor(() -> last().contains("Belum ada akun"), 2000));
        Account a = new Account("saya@gmail.com", "com.google");
        shadowOf(AccountManager.get(Device.app())).addAccount(a);
        // With an account and a preset token, the page receives both the token and the account
        // name.
        AccountManager.get(Device.app()).setAuthToken(a, GoogleAuth.SCOPE, "tok123");
        d.call("googleSignIn");
        assertTrue(d.waitFor(() -> last().contains("tok123") && last().contains("saya@gmail.com"), 2000));
        // cfg must include apiKey.
        assertTrue(new JSONObject((String) d.call("cfg")).has("apiKey"));
    }

    @Test public void deviceCallsFromThePage() throws Exception {
        shadowOf(Device.app()).clearNextStartedActivities();
        // Copying shows a confirmation toast.
        d.call("copy", "https://youtu.be/" + A);
        assertEquals("Disalin", ShadowToast.getTextOfLatestToast());
        // A javascript: URL starts nothing.
        d.call("openUrl", "javascript:alert(1)");
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
        d.call("openBrowser", "https://example.com/");
        Intent b = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals("https://example.com/", b.getStringExtra("url"));
        // BrowserActivity loads the URL from its url extra.
        BrowserActivity br = org.robolectric.Robolectric.buildActivity(BrowserActivity.class, b).setup().get();
        assertEquals("https://example.com/", shadowOf((android.webkit.WebView) ((android.view.ViewGroup) br.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        // The payload starts with a PNG header; the shared stream must be a FileProvider URI named
        // a-m-rekap.png inside a chooser.
        d.call("shareImage", android.util.Base64.encodeToString(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0), "rekap");
        assertTrue(d.waitFor(() -> shadowOf(Device.app()).peekNextStartedActivity() != null, 3000));
        Intent s = shadowOf(Device.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.caldevik.music.fp/share/a-m-rekap.png", s.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A valid colour sets the status bar, and an invalid string leaves it unchanged.
        d.call("setBars", "#f5f5fb", true);
        assertEquals(0xfff5f5fb, d.activity.getWindow().getStatusBarColor());
        d.call("setBars", "bukan-warna", false);
        assertEquals(0xfff5f5fb, d.activity.getWindow().getStatusBarColor());
        // popupApp answers false until freeform window management is reported.
        assertFalse((Boolean) d.call("popupApp"));
        android.webkit.ValueCallback<android.net.Uri[]>[] got = new android.webkit.ValueCallback[1];
        android.net.Uri[][] res = new android.net.Uri[1][];
        // The chooser launches with request 9001, and the picked URI reaches the callback.
        shadowOf(d.web()).getWebChromeClient().onShowFileChooser(d.web(), v -> res[0] = v, new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; } public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; } public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; } public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); } });
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(d.activity).getNextStartedActivityForResult();
        assertEquals(9001, r.requestCode);
        shadowOf(d.activity).receiveResult(r.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://x/lirik.lrc")));
        assertEquals("content://x/lirik.lrc", res[0][0].toString());
        shadowOf(Device.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT, true);
        assertTrue((Boolean) d.call("popupApp"));
        org.robolectric.Robolectric.buildActivity(MainActivity.class, shadowOf(d.activity).getNextStartedActivity()).setup();
        // The service outlives the activity, and MainActivity.send still reaches the page.
        d.controller.destroy(); d.settle();
        assertNotNull(d.service);
        MainActivity.send("next"); d.settle();
        assertTrue(last().contains("'next'"));
    }

    @Test public void pipPermissionShareTabAndBack() throws Exception {
        // Entering picture-in-picture reports true to the page, and leaving it runs a script
        // removing pipmode.
        assertTrue((Boolean) d.call("enterPip"));
        assertTrue(last().contains("__pipResult(true)"));
        d.activity.onPictureInPictureModeChanged(false, new android.content.res.Configuration());
        assertTrue(last().contains("remove('pipmode')"));
        d.call("askNotif");
        // Notification permission is requested with code 1.
        assertEquals(1, shadowOf(d.activity).getLastRequestedPermission().requestCode);
        shadowOf(Device.app()).clearNextStartedActivities();
        d.call("share", "halo");
        // A text share goes through a chooser that wraps the share intent.
        Intent s = shadowOf(Device.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("halo", s.getStringExtra(Intent.EXTRA_TEXT));
        d.call("openCustomTab", "https://example.com/");
        // The custom tab intent carries the session extra.
        assertTrue(shadowOf(Device.app()).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        shadowOf(d.web()).setCanGoBack(true);
        // Back with history goes back one page instead of closing.
        d.activity.onBackPressed();
        assertEquals(1, shadowOf(d.web()).getGoBackInvocations());
    }

    @Test public void pageLinkGoesToCustomTabAndLoadErrorShowsNotice() throws Exception {
        android.webkit.WebResourceRequest r = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("https://example.com/"); }
            public boolean isForMainFrame() { return true; } public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; } public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return null; } };
        android.webkit.WebViewClient c = shadowOf(d.web()).getWebViewClient();
        // A main-frame https link is taken over and opened in a custom tab.
        assertTrue(c.shouldOverrideUrlLoading(d.web(), r));
        assertTrue(shadowOf(Device.app()).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        // A load error replaces the page with a notice.
        c.onReceivedError(d.web(), r, null);
        assertTrue(shadowOf(d.web()).getLastLoadDataWithBaseURL().data.contains("Gagal memuat aplikasi"));
    }
}
