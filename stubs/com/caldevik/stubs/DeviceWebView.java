/*
 * Stands in for the device's WebView engine (Robolectric's shadow): it keeps every script the app
 * evaluates, in order, so the launcher can print them and tests can read them; Chooser does the
 * engine's part of FileChooserParams.parseResult (Robolectric has no WebView provider).
 */
package com.caldevik.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            Uri u = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            return u == null ? null : new Uri[]{u};
        }
    }
}
