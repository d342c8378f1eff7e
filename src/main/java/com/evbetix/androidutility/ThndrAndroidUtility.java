/*
 * Wraps Android platform calls so that one shared object can check which installed apps handle a
 * link, open this app's settings page, report whether notifications are enabled, share text or a
 * JPEG image through the system chooser, and read the default locale's language and country. Link
 * lookups return a SafeIntents holding a match flag plus a label and PNG icon bytes for each
 * matching app. Image sharing first writes the picture into MediaStore and then shares the
 * resulting content Uri. pwaInstalled loads a page in an off-screen WebView and calls a script
 * function on it.
 */
package com.evbetix.androidutility;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThndrAndroidUtility {
    /**
     * Log tag for every message written by this class.
     */
    public static final String TAG = ThndrAndroidUtility.class.getSimpleName();

    /**
     * Result of hasAppIntent: availableIntents is filled only when hasIntent is true and stays
     * null otherwise.
     */
    public class SafeIntents  {
        public SafeIntents(boolean inHasIntent) {
            hasIntent = inHasIntent;
        }
        public boolean hasIntent;
        public IntentAppData[] availableIntents;
    }
    /**
     * One app that can handle a link: its display label and its icon encoded as PNG bytes.
     */
    public class IntentAppData {
        public IntentAppData(String inAppName, byte[] inAppIcon) {
            appName = inAppName;
            appIcon = inAppIcon;
        }
        public String appName;
        public byte[] appIcon;
    }
    static private ThndrAndroidUtility INSTANCE;

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static ThndrAndroidUtility getInstance(){
        if (INSTANCE == null) {
            INSTANCE = new ThndrAndroidUtility();
        }
        return INSTANCE;
    }

    private ThndrAndroidUtility() {
    }

    /**
     * silent only turns debug logging off; the returned data does not depend on it.
     */
    public SafeIntents hasAppIntent(Activity activity, String appLink, boolean silent) {
        Uri uri = Uri.parse(appLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager packageManager = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that can take an implicit VIEW intent, so an
        // app that handles the link only when named explicitly is not counted.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasIntent = resolveInfoList.size() > 0;
        SafeIntents safeIntents = new SafeIntents(hasIntent);

        if (hasIntent) {
            if (!silent) Log.d(TAG, "androidHasIntent: YES for url:" + appLink);
            ArrayList<IntentAppData> appInfoList = new ArrayList<IntentAppData>();
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo info = resolveInfoList.get(i);
                if (!silent) Log.d(TAG, "ResolveInfo name: " + info.loadLabel(packageManager));
                // Each match is rasterised to PNG by getAppIcon, so for example three matching
                // apps give three label and icon pairs, in the order the package manager returned
                // them.
                byte[] appIcon = getAppIcon(info.loadIcon(packageManager));
                appInfoList.add(new IntentAppData(info.loadLabel(packageManager).toString(), appIcon));
            }
            safeIntents.availableIntents = new IntentAppData[appInfoList.size()];
            // Because the array is already the right size, toArray fills it and returns that same
            // array.
            safeIntents.availableIntents = appInfoList.toArray(safeIntents.availableIntents);
            return safeIntents;
        }
        if (!silent) Log.d(TAG, "androidHasIntent: NO for url:" + appLink);
        return safeIntents;
    }

    public void openAppSettings(Activity activity) {
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: scheme Uri makes the settings screen show this app's own details page.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        activity.startActivity(intent);
    }

    public boolean areNotificationsEnabled(Activity activity) {
        Context context = activity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    public void shareMessage(Activity activity, String snapshotText) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, snapshotText);
        // A null title leaves the chooser with its default heading.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        activity.startActivity(shareIntent);
    }

    /**
     * Only the first byteArrayLength bytes of byteArray are decoded, and callback reports success
     * or failure along with an error text.
     */
    public void shareImage(Activity activity, byte[] byteArray, int byteArrayLength, String message, MessageCallback callback) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // An empty image row is created first so that the JPEG can be written to its Uri and
        // shared without needing a file path.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            // decodeByteArray returns null for bytes it cannot decode, and the compress call below
            // then throws, so the failure is reported through the catch block.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArrayLength);
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                // Quality 100 keeps the JPEG as close to the source as the format allows, and the
                // stream is closed before the Uri is shared.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) throw new IOException("compress failed");
            }
        } catch (Exception e) {
            // On any failure the callback receives false with the exception text and no chooser is
            // opened.
            System.err.println(e.toString());
            callback.onCompletion(false, e.toString());
            return;
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        activity.startActivity(shareIntent);
        callback.onCompletion(true, "");
    }

    public String getDeviceLanguageCode() {
        // Returns a lowercase ISO 639 code such as "en".
        return Locale.getDefault().getLanguage();
    }

    public String getDeviceCountryCode() {
        // Returns an uppercase ISO 3166 code such as "US", or an empty string when the locale has
        // no country.
        return Locale.getDefault().getCountry();
    }

    private static byte[] getAppIcon(Drawable drawable) {
        // The bitmap uses the drawable's own intrinsic size, so a 96 by 96 icon gives a 96 by 96
        // image.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public void pwaInstalled(Activity activity) {
        Context context = activity.getApplicationContext();
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Remote debugging of web contents is switched on only when the app was built as
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.addJavascriptInterface(new WebAppInterface(), "AndroidPlugin");
        // Each time the page finishes loading, the page's own checkForInstalledPWA script function
        // is called.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.loadUrl("javascript:checkForInstalledPWA()");
            }
        });
        webView.loadUrl("https://your-pwa-url.com");
    }
}
