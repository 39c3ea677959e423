package com.brirolio.misclib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MiscWebView {
    /**
     * The WebViewClient keeps every followed link inside wv instead of handing it to a browser.
     */
    public static void init(WebView wv, String url, boolean b) {
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl(url);
    }
}
