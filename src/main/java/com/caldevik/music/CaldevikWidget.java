/*
 * Builds the home-screen widget views and pushes them to every placed instance. onUpdate shows a
 * fixed idle state, and update is called with the current title, artist, play state and cover.
 * Each button fires a PendingIntent at PlaybackService, and tapping the widget body opens
 * MainActivity.
 */
package com.caldevik.music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/** Widget layar utama: judul, artis, sampul dan tombol sebelumnya / putar-jeda / berikutnya. */
public class CaldevikWidget extends AppWidgetProvider {

    /** Widget yang baru dipasang menampilkan bawaan layanan pemutaran. */
    @Override public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        // Newly placed or refreshed widgets show fixed text with the play icon.
        m.updateAppWidget(ids, views(ctx, "A & M Project", "Siap memutar", false, null));
    }

    static void update(Context ctx, String title, String artist, boolean playing, Bitmap art) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // Does nothing without a manager or when no widget is placed.
        if (m == null) return;
        int[] ids = m.getAppWidgetIds(new ComponentName(ctx, CaldevikWidget.class));
        if (ids != null && ids.length > 0) m.updateAppWidget(ids, views(ctx, title, artist, playing, art));
    }

    private static RemoteViews views(Context ctx, String title, String artist, boolean playing, Bitmap art) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget);
        v.setTextViewText(R.id.w_title, title);
        v.setTextViewText(R.id.w_artist, artist);
        // Without cover art the launcher icon is shown.
        if (art != null) v.setImageViewBitmap(R.id.w_art, art); else v.setImageViewResource(R.id.w_art, R.mipmap.ic_launcher);
        // The icon and the action follow playing: while playing the button shows pause and sends
        // A_PAUSE, otherwise it shows play and sends A_PLAY.
        v.setImageViewResource(R.id.w_play, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Request codes 10 to 14 all differ, so each PendingIntent is kept separately.
        v.setOnClickPendingIntent(R.id.w_prev, act(ctx, PlaybackService.A_PREV, 11));
        v.setOnClickPendingIntent(R.id.w_play, playing ? act(ctx, PlaybackService.A_PAUSE, 12) : act(ctx, PlaybackService.A_PLAY, 13));
        v.setOnClickPendingIntent(R.id.w_next, act(ctx, PlaybackService.A_NEXT, 14));
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 10, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    private static PendingIntent act(Context ctx, String action, int req) {
        Intent i = new Intent(ctx, PlaybackService.class).setAction(action);
        // IMMUTABLE keeps receivers from altering the intent, and UPDATE_CURRENT refreshes an
        // existing one with the same request code.
        return PendingIntent.getService(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
