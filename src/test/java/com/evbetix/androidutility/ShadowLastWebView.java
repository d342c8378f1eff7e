package com.evbetix.androidutility;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side shadow that records the last WebView to load a URL, so the one that pwaInstalled makes
 * can be reached, and whether remote debugging was last turned on.
 */
@Implements(WebView.class)
public class ShadowLastWebView extends ShadowWebView {
    public static WebView last;
    public static boolean debugging;
    @RealObject private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        last = real;
        super.loadUrl(url);
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
