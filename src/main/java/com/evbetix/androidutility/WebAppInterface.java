package com.evbetix.androidutility;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Registered as AndroidPlugin by pwaInstalled; the page's checkForInstalledPWA() answers here.
 */
public class WebAppInterface {
    @JavascriptInterface
    public void onPWAInstalled(boolean installed) {
        Log.d(ThndrAndroidUtility.TAG, "pwaInstalled: " + installed);
    }
}
