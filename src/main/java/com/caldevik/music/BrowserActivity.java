/*
 * Shows the URL from the url extra in a full-screen WebView with JavaScript and DOM storage on,
 * keeping navigation inside it.
 */
package com.caldevik.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Peramban di dalam aplikasi: membuka alamat dari extra "url". */
public class BrowserActivity extends Activity {
    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0a0a12"));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link clicks in this view.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        String url = getIntent().getStringExtra("url");
        // Without the extra the view stays blank.
        if (url != null) web.loadUrl(url);
    }

    @Override public void onBackPressed() {
        // Back walks the page history first and closes the activity only when there is none.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * Destroying the WebView releases its resources before the activity goes.
     */
    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
