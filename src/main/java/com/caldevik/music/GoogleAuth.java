/*
 * Signs the page in with the first device account of type com.google. AccountManager asks for a
 * token for SCOPE, possibly showing a consent screen, and the email with the token, or an error,
 * goes back to the page as a JSON argument.
 */
package com.caldevik.music;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

/** Masuk dengan akun Google di perangkat (AccountManager); hasilnya ke halaman lewat window.caldevikAuth. */
final class GoogleAuth {
    static final String TYPE = "com.google", SCOPE = "oauth2:email profile";

    static void signIn(MainActivity a, WebView web) {
        Account[] acc = AccountManager.get(a).getAccountsByType(TYPE);
        // With no account an error is sent at once and nothing is requested.
        if (acc.length == 0) { send(web, "{\"err\":\"Belum ada akun Google di perangkat ini\"}"); return; }
        final Account account = acc[0];
        AccountManager.get(a).getAuthToken(account, SCOPE, null, a, f -> {
            try {
                Bundle b = f.getResult();
                String token = b.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) throw new Exception("Izin masuk ditolak");
                send(web, new JSONObject().put("email", account.name).put("token", token).toString());
            } catch (Exception e) {
                // JSONObject.quote escapes the message, so the script stays valid.
                send(web, "{\"err\":" + JSONObject.quote("Gagal masuk: " + e.getMessage()) + "}");
            }
        }, null);
    }

    private static void send(WebView web, String json) {
        // post runs the call on the WebView's thread, and the page receives it only if
        // window.caldevikAuth is defined.
        web.post(() -> web.evaluateJavascript("window.caldevikAuth&&window.caldevikAuth(" + json + ")", null));
    }
}
