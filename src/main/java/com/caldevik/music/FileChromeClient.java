/*
 * Routes a page's file-input request to the system picker, keeping the callback on MainActivity
 * until the result arrives.
 */
package com.caldevik.music;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Pemilih berkas untuk input type=file; hasilnya kembali lewat MainActivity.onActivityResult (9001). */
class FileChromeClient extends WebChromeClient {
    private final MainActivity a;

    FileChromeClient(MainActivity a) { this.a = a; }

    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // An earlier pending callback is answered with null first.
        if (a.mFileChooserCallback != null) a.mFileChooserCallback.onReceiveValue(null);
        a.mFileChooserCallback = cb;
        try {
            a.startActivityForResult(p.createIntent(), 9001);
        } catch (Exception e) {
            // If the picker cannot launch, the callback is dropped and false is returned.
            a.mFileChooserCallback = null;
            return false;
        }
        return true;
    }
}
