/*
 * Stands in for the Android device around the app, under Robolectric: it starts MainActivity as
 * the launcher icon would, runs the main thread, hands the services the app starts to
 * PlaybackService, and calls the page's bridge the way the WebView's JavaBridge thread does.
 */
package com.caldevik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caldevik.music.MainActivity;
import com.caldevik.music.PlaybackService;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class Device {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public ServiceController<PlaybackService> service;
    private int startId;

    public Device() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public WebView web() { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    /** Runs what waits on the main thread and starts or stops the services asked for, until nothing is left. */
    public void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(app()).getNextStartedService();
            if (i != null) {
                if (service == null) service = Robolectric.buildService(PlaybackService.class, i).create();
                service.withIntent(i).startCommand(0, ++startId);
                continue;
            }
            if (shadowOf(app()).getNextStoppedService() != null && service != null) { service.destroy(); service = null; continue; }
            return;
        }
    }

    /** Calls a bridge method on its own thread, as the WebView does, and gives what it returns. */
    public Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("CaldevikApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            Object[] out = new Object[1]; Exception[] err = new Exception[1];
            Thread t = new Thread(() -> { try { out[0] = m.invoke(bridge, args); } catch (Exception e) { err[0] = e; } }, "JavaBridge");
            t.start();
            while (t.isAlive()) { settle(); t.join(20); }
            settle();
            if (err[0] != null) throw err[0];
            return out[0];
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /** The system's side of the media session: the callback that controllers' transport controls reach. */
    public MediaSession.Callback sessionCallback() throws Exception {
        Object o = field(service.get(), PlaybackService.class, "session");
        o = field(o, MediaSession.class, "mCallback");
        return o instanceof MediaSession.Callback ? (MediaSession.Callback) o : (MediaSession.Callback) field(o, o.getClass(), "mCallback");
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Keeps the main thread running until cond holds or ms pass; tells which. */
    public boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { settle(); if (cond.getAsBoolean()) return true; Thread.sleep(20); }
        settle();
        return cond.getAsBoolean();
    }
}
