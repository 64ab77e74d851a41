/*
 * Runs as a foreground media service that mirrors the player state into a MediaSession, a
 * media-style notification and the home-screen widget, and turns taps on any of them back into
 * command strings passed to MainActivity.send. State arrives as intents: A_META carries title,
 * artist, position, rate, lyric and a track id, A_MODE carries shuffle and repeat, and every
 * onStartCommand ends in refresh, which rebuilds all outputs from the fields. Album art is fetched
 * on a worker thread for each new id and applied only if that id is still current. onCreate also
 * registers a headphone-unplug receiver and starts a daemon thread that runs the update check
 * every six hours.
 */
package com.caldevik.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Layanan latar: MediaSession + kartu notifikasi media. */
public class PlaybackService extends Service {
    /**
     * The notification buttons route PLAY, PAUSE, NEXT, PREV, SHUF and REP back to this service
     * through act(); META and MODE only update fields here and send no command.
     */
    static final String A_PLAY = "caldevik.PLAY", A_PAUSE = "caldevik.PAUSE";
    static final String A_NEXT = "caldevik.NEXT", A_PREV = "caldevik.PREV";
    static final String A_META = "caldevik.META", A_SHUF = "caldevik.SHUF", A_REP = "caldevik.REP";
    static final String A_MODE = "caldevik.MODE";
    private static final String CH = "caldevik_play";

    private MediaSession session;
    private Bitmap art;
    /**
     * Defaults show before the first A_META intent; artId starts empty, so an empty id never
     * starts loadArt and the first real id always differs from it.
     */
    private String artId = "", title = "A & M Project", artist = "Siap memutar", lyric = "";
    private boolean playing, shuffle;
    /**
     * Repeat mode as refresh maps it: 0 off, 1 repeat all, 2 repeat one; any other value is drawn
     * as off.
     */
    private int rep;
    /**
     * Milliseconds, the unit MediaMetadata duration and PlaybackState position expect.
     */
    private long dur, pos;
    private float rate = 1f;

    /**
     * Started only, never bound: returning null refuses binding.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        session = new MediaSession(this, "CaldevikMusic");
        // Session controllers are not acted on here; each callback becomes the same command string
        // the notification buttons produce, with stop treated as pause.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { MainActivity.send("play"); }
            @Override public void onPause() { MainActivity.send("pause"); }
            @Override public void onStop() { MainActivity.send("pause"); }
            @Override public void onSkipToNext() { MainActivity.send("next"); }
            @Override public void onSkipToPrevious() { MainActivity.send("prev"); }
            @Override public void onSeekTo(long p) { MainActivity.send("seek:" + p); }
        });
        session.setActive(true);
        noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (playing) MainActivity.send("pause");   // earphone copot → jeda
            }
        };
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Pemeriksa update latar: tiap 6 jam, memunculkan notifikasi bila ada versi baru.
        final Context app = getApplicationContext();
        // An interrupt from onDestroy ends the loop either through the sleep's
        // InterruptedException or the flag check; force=true skips Updater's ten-minute cache.
        updater = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try { Updater.check(app, true); } catch (Exception ignored) {}
                try { Thread.sleep(6L * 60 * 60 * 1000); } catch (InterruptedException e) { return; }
            }
        });
        // A daemon thread does not keep the process alive on its own.
        updater.setDaemon(true);
        updater.start();
    }

    @Override public int onStartCommand(Intent in, int flags, int startId) {
        // START_STICKY restarts may deliver a null intent; a then stays null, no branch matches,
        // and refresh just redraws the last state.
        String a = in == null ? null : in.getAction();
        if (A_PLAY.equals(a)) MainActivity.send("play");
        else if (A_PAUSE.equals(a)) MainActivity.send("pause");
        else if (A_NEXT.equals(a)) MainActivity.send("next");
        else if (A_PREV.equals(a)) MainActivity.send("prev");
        else if (A_SHUF.equals(a)) MainActivity.send("shuffle");
        else if (A_REP.equals(a)) MainActivity.send("repeat");
        else if (A_MODE.equals(a)) {
            shuffle = in.getBooleanExtra("shuffle", false);
            rep = in.getIntExtra("rep", 0);
        } else if (A_META.equals(a)) {
            title = nonEmptyOr(in.getStringExtra("title"), "A & M Project");
            artist = nonEmptyOr(in.getStringExtra("artist"), "");
            playing = in.getBooleanExtra("playing", false);
            dur = in.getLongExtra("dur", 0); pos = in.getLongExtra("pos", 0);
            rate = in.getFloatExtra("rate", 1f);
            lyric = nonEmptyOr(in.getStringExtra("lyric"), "");
            String id = nonEmptyOr(in.getStringExtra("id"), "");
            // Art is cleared and refetched only when the id changes, so repeated META pushes for
            // the same track keep the loaded bitmap.
            if (!id.equals(artId)) { artId = id; art = null; loadArt(id); }
        }
        refresh();
        return START_STICKY;
    }

    /**
     * Treats null and empty alike: nonEmptyOr("", "A & M Project") gives "A & M Project".
     */
    private static String nonEmptyOr(String s, String d) { return (s == null || s.isEmpty()) ? d : s; }

    private void loadArt(String id) {
        if (id.isEmpty()) return;
        new Thread(() -> {
            // Thumbnail URL is built from the track id; a null download or undecodable bytes leave
            // art null.
            byte[] b = Backend.bytes("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg",
                    "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
            if (b == null) return;
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            if (bmp == null) return;
            // The id check, the assignment and refresh (which touches the session and
            // notification) run on the main thread, where the id changes, so a slow fetch cannot
            // put old art on a new song.
            new Handler(Looper.getMainLooper()).post(() -> { if (id.equals(artId)) { art = bmp; refresh(); } });
        }).start();
    }

    /**
     * Each button passes its own request code (1 to 6); FLAG_IMMUTABLE is required on newer
     * Android releases unless mutability is declared.
     */
    private PendingIntent act(String action, int req) {
        Intent i = new Intent(this, PlaybackService.class).setAction(action);
        return PendingIntent.getService(this, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void refresh() {
        MediaMetadata.Builder mb = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        if (art != null) mb.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        session.setMetadata(mb.build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, pos, playing ? rate : 0f)
                .build());

        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists only updates its name, so repeating it on
            // every refresh changes nothing.
            NotificationChannel ch = new NotificationChannel(CH, "Pemutaran musik", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        boolean hasLyric = !lyric.isEmpty();
        // Actions are added as shuffle, previous, play/pause, next, repeat, so compact indices 1,
        // 2, 3 show previous, play/pause and next; play and pause share one slot and swap with the
        // playing flag.
        nb.setSmallIcon(android.R.drawable.stat_sys_headset)
          .setContentTitle(title)
          .setContentText(hasLyric ? lyric : artist)   // baris lirik bila ada, selain itu artis
          .setSubText(hasLyric ? artist : null)
          .setContentIntent(contentPi)
          .setOngoing(true).setShowWhen(false).setVisibility(Notification.VISIBILITY_PUBLIC)
          .addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                  shuffle ? R.drawable.ic_shuffle_on : R.drawable.ic_shuffle), shuffle ? "Acak: nyala" : "Acak", act(A_SHUF, 5)).build())
          .addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_previous), "Sebelumnya", act(A_PREV, 1)).build())
          .addAction(playing
                  ? new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_pause), "Jeda", act(A_PAUSE, 2)).build()
                  : new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_play), "Putar", act(A_PLAY, 3)).build())
          .addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_media_next), "Berikutnya", act(A_NEXT, 4)).build())
          .addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                  rep == 2 ? R.drawable.ic_repeat_one : rep == 1 ? R.drawable.ic_repeat_on : R.drawable.ic_repeat),
                  rep == 2 ? "Ulangi 1 lagu" : rep == 1 ? "Ulangi semua" : "Ulangi", act(A_REP, 6)).build())
          .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                  .setShowActionsInCompactView(1, 2, 3));
        if (art != null) nb.setLargeIcon(art);
        Notification n = nb.build();
        // startForeground runs on every refresh and replaces notification id 1; API 29 and later
        // also need the media-playback type.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(1, n);

        // Widget ikut menampilkan status ini
        CaldevikWidget.update(this, title, artist, playing, art);

        // Wake lock menjaga CPU tetap jalan selama lagu diputar.
        if (wakeLock == null) {
            // Created once and not reference counted, so a single release frees it however many
            // times acquire ran.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "caldevik:play");
            wakeLock.setReferenceCounted(false);
        }
        // The six-hour timeout lets the lock lapse even while playing stays true, until a later
        // refresh finds it not held and acquires again.
        if (playing && !wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60 * 1000L);
        else if (!playing && wakeLock.isHeld()) wakeLock.release();
    }

    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver noisy;
    private Thread updater;

    @Override public void onDestroy() {
        // Unregistering can throw; the failure is swallowed so the thread, wake lock and session
        // are still cleaned up.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        if (updater != null) updater.interrupt();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
}
