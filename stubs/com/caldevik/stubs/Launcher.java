/*
 * Stands in for the Android device and its user: starts the outside-host stand-in (Hosts) over the
 * folder given, brings MainActivity up under Robolectric as the launcher icon would, prints the
 * page URL, then reads commands from standard input until "quit" and prints what the app does in
 * return (scripts the app evaluates, started activities, toasts, notifications, the widget).
 * It does none of the app's own work. Commands: see README.md.
 */
package com.caldevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.caldevik.music.CaldevikWidget;
import com.caldevik.music.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DeviceWebView.Chooser.class})
public class Launcher {
    public static void main(String[] args) {
        if (args.length < 1 || !new File(args[0]).isDirectory()) { System.err.println("Pakai: Launcher FOLDER_MEDIA"); System.exit(2); }
        System.setProperty("caldevik.media", args[0]);
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    private Device d;
    private int scripts, toasts, widget = -1;
    private String notes = "", widgetText = "";

    @Test public void run() throws Exception {
        Hosts.start(new File(System.getProperty("caldevik.media")));
        d = new Device();
        System.out.println("Halaman: " + shadowOf(d.web()).getLastLoadedUrl());
        BlockingQueue<String> in = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) in.add(l);
            } catch (Exception ignored) {}
            in.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        report();
        while (true) {
            String line = in.poll(200, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                if (line.trim().equals("quit")) break;
                try { command(line.trim()); } catch (Throwable e) { System.out.println("! " + e); }
            }
            d.settle();
            report();
        }
        d.controller.pause().stop().destroy();
    }

    private static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)").matcher(s);
        while (m.find()) w.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"") : m.group(2));
        return w;
    }

    private void command(String line) throws Exception {
        List<String> w = words(line);
        String c = w.get(0), a = w.size() > 1 ? w.get(1) : "";
        switch (c) {
            case "call": call(w.subList(1, w.size())); break;
            case "tap": tap(line.substring(4).trim()); break;
            case "session":
                android.media.session.MediaSession.Callback cb = d.sessionCallback();
                switch (a) {
                    case "play": cb.onPlay(); break; case "pause": cb.onPause(); break; case "stop": cb.onStop(); break;
                    case "next": cb.onSkipToNext(); break; case "prev": cb.onSkipToPrevious(); break;
                    case "seek": cb.onSeekTo(Long.parseLong(w.get(2))); break;
                    default: System.out.println("? session play|pause|stop|next|prev|seek MS");
                }
                break;
            case "unplug": d.activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); break;
            case "widget":
                AppWidgetManager m = AppWidgetManager.getInstance(Device.app());
                if (a.isEmpty()) { widget = shadowOf(m).createWidget(CaldevikWidget.class, R.layout.widget); widgetText = ""; break; }
                int id = a.equals("prev") ? R.id.w_prev : a.equals("play") ? R.id.w_play : a.equals("next") ? R.id.w_next : R.id.w_root;
                shadowOf(m).getViewFor(widget).findViewById(id).performClick();
                break;
            case "account":
                Account acc = new Account(a, "com.google");
                shadowOf(AccountManager.get(Device.app())).addAccount(acc);
                AccountManager.get(Device.app()).setAuthToken(acc, "oauth2:email profile", "ya29." + UUID.randomUUID());
                System.out.println("akun ditambahkan: " + a);
                break;
            case "pick":
                WebChromeClient wc = shadowOf(d.web()).getWebChromeClient();
                ValueCallback<Uri[]> got = v -> System.out.println("berkas ke halaman: " + java.util.Arrays.toString(v));
                wc.onShowFileChooser(d.web(), got, new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{a.isEmpty() ? "*/*" : a}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(getAcceptTypes()[0]);
                    }
                });
                break;
            case "chosen":
                Intent req = shadowOf(d.activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(d.activity).getNextStartedActivityForResult().intent;
                shadowOf(d.activity).receiveResult(req != null ? req : new Intent(Intent.ACTION_GET_CONTENT),
                    a.isEmpty() ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK,
                    a.isEmpty() ? null : new Intent().setData(Uri.parse(a)));
                break;
            case "allowinstall": shadowOf(Device.app().getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "resume": d.controller.pause().resume(); break;
            case "back": d.activity.onBackPressed(); break;
            case "leavepip": d.activity.onPictureInPictureModeChanged(false, d.activity.getResources().getConfiguration()); break;
            case "refuse": Hosts.refused.add(a); System.out.println("ditolak: " + Hosts.refused); break;
            case "allow": Hosts.refused.remove(a); System.out.println("ditolak: " + Hosts.refused); break;
            default: System.out.println("? call|tap|session|unplug|widget|account|pick|chosen|allowinstall|resume|back|leavepip|refuse|allow|quit");
        }
    }

    /** call METHOD ARG...: arguments are read by the bridge method's parameter types. */
    private void call(List<String> w) throws Exception {
        Object bridge = shadowOf(d.web()).getJavascriptInterface("CaldevikApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(w.get(0)) || m.getParameterCount() != w.size() - 1) continue;
            Object[] args = new Object[w.size() - 1];
            Class<?>[] t = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                String v = w.get(i + 1);
                args[i] = t[i] == boolean.class ? Boolean.parseBoolean(v) : t[i] == int.class ? Integer.parseInt(v)
                    : t[i] == double.class ? Double.parseDouble(v) : v;
            }
            Object r = d.call(w.get(0), args);
            if (m.getReturnType() != void.class) System.out.println("= " + r);
            return;
        }
        System.out.println("? tidak ada metode " + w.get(0) + " dengan " + (w.size() - 1) + " argumen");
    }

    private void tap(String label) throws Exception {
        for (Notification n : shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.actions != null) for (Notification.Action x : n.actions)
                if (label.equals(String.valueOf(x.title))) { x.actionIntent.send(); return; }
        System.out.println("? tidak ada tombol \"" + label + "\"");
    }

    private void report() {
        List<String> s = DeviceWebView.scripts;
        while (scripts < s.size()) System.out.println("js: " + s.get(scripts++));
        for (Intent i; (i = shadowOf(Device.app()).getNextStartedActivity()) != null; )
            System.out.println("aktivitas: " + i + (i.getExtras() != null ? " " + i.getExtras() : ""));
        if (ShadowToast.shownToastCount() != toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); }
        StringBuilder b = new StringBuilder();
        for (Notification n : shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            b.append("notifikasi: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) b.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            if (n.actions != null) { b.append(" ["); for (Notification.Action x : n.actions) b.append(x.title).append(";"); b.append("]"); }
            b.append('\n');
        }
        if (!b.toString().equals(notes)) { notes = b.toString(); System.out.print(notes); }
        if (widget >= 0) {
            View v = shadowOf(AppWidgetManager.getInstance(Device.app())).getViewFor(widget);
            String t = "widget: " + ((TextView) v.findViewById(R.id.w_title)).getText() + " | " + ((TextView) v.findViewById(R.id.w_artist)).getText();
            if (!t.equals(widgetText)) System.out.println(widgetText = t);
        }
    }
}
