/*
 * Checks each ThndrAndroidUtility call against Robolectric shadows. Package-manager entries added
 * by addViewer feed hasAppIntent, started intents are read back from the shadow Activity, and
 * ShadowLastWebView captures the WebView and debugging flag that pwaInstalled sets. Field
 * initializers run for each test instance, so every test gets its own Activity.
 */
package com.evbetix.androidutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLastWebView.class)
public class ThndrAndroidUtilityTest {
    private final ThndrAndroidUtility utility = ThndrAndroidUtility.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers an activity in package com.example.<label>, shown under that label, with a VIEW
     * filter for https carrying the given categories, so different labels give separate apps.
     */
    private void addViewer(String label, String... categories) {
        ComponentName app = new ComponentName("com.example." + label, "com.example.ViewActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        for (String category : categories) filter.addCategory(category);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void hasAppIntentListsDefaultCategoryAppsWithPngIcons() {
        addViewer("Viewer", Intent.CATEGORY_DEFAULT);
        ThndrAndroidUtility.SafeIntents intents = utility.hasAppIntent(activity, "https://example.com", false);
        assertTrue(intents.hasIntent);
        assertEquals(1, intents.availableIntents.length);
        assertEquals("Viewer", intents.availableIntents[0].appName);
        byte[] icon = intents.availableIntents[0].appIcon;
        // decodeByteArray fills outMimeType, which is how the icon's PNG format is checked.
        BitmapFactory.Options options = new BitmapFactory.Options();
        assertNotNull(BitmapFactory.decodeByteArray(icon, 0, icon.length, options));
        assertEquals("image/png", options.outMimeType);
        // A non-silent call writes at least one line under TAG.
        assertFalse(ShadowLog.getLogsForTag(ThndrAndroidUtility.TAG).isEmpty());
    }

    @Test
    public void hasAppIntentIgnoresAppsWithoutDefaultCategoryAndSilentLogsNothing() {
        // Only BROWSABLE and no DEFAULT, so the app must not match; passing true for the last
        // argument must also suppress all TAG logging.
        addViewer("Browser", Intent.CATEGORY_BROWSABLE);
        ThndrAndroidUtility.SafeIntents intents = utility.hasAppIntent(activity, "https://example.com", true);
        assertFalse(intents.hasIntent);
        assertNull(intents.availableIntents);
        assertTrue(ShadowLog.getLogsForTag(ThndrAndroidUtility.TAG).isEmpty());
    }

    @Test
    public void openAppSettingsStartsDetailsForThisPackage() {
        utility.openAppSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen opened is the one for the calling activity's own package.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
    }

    @Test
    public void areNotificationsEnabledFollowsNotificationManager() {
        // The shadow NotificationManager starts out enabled; flipping it then changes the answer,
        // so the state is read on each call.
        assertTrue(utility.areNotificationsEnabled(activity));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(utility.areNotificationsEnabled(activity));
    }

    @Test
    public void shareMessageOpensChooserOverPlainTextSend() {
        utility.shareMessage(activity, "Hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        assertEquals("Hello", inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageWritesJpegOfGivenLengthAndReportsOnce() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Arrays.copyOf pads the PNG with 64 trailing zero bytes, and png.size() is passed as the
        // length. This checks that shareImage reads only the given length rather than the whole
        // buffer.
        byte[] buffer = Arrays.copyOf(png.toByteArray(), png.size() + 64);
        List<String> calls = new ArrayList<>();
        utility.shareImage(activity, buffer, png.size(), "Look", (success, message) -> calls.add(success + ":" + message));
        // The callback must fire exactly once, with true and an empty message, before shareImage
        // returns.
        assertEquals(Arrays.asList("true:"), calls);
        // The input was a PNG but the shared item is typed image/jpeg.
        Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", inner.getType());
        assertEquals("Look", inner.getStringExtra(Intent.EXTRA_TEXT));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reading the stream URI back through the content resolver proves the written file is a
        // real JPEG that keeps the 30x20 size.
        try (InputStream in = activity.getContentResolver().openInputStream(inner.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertNotNull(BitmapFactory.decodeStream(in, null, options));
        }
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(30, options.outWidth);
        assertEquals(20, options.outHeight);
    }

    @Test
    public void shareImageReportsFailureOnceWithoutChooser() {
        // These bytes are not an image, so decoding fails.
        byte[] bytes = "no image".getBytes();
        List<String> calls = new ArrayList<>();
        utility.shareImage(activity, bytes, bytes.length, "Look", (success, message) -> calls.add(success + ":" + message));
        assertEquals(1, calls.size());
        // The failure message begins with a java.lang class name, and no chooser is started.
        assertTrue(calls.get(0).startsWith("false:java.lang."));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void languageAndCountryFollowDefaultLocale() {
        // The default Locale is global to the JVM, so the finally block restores it for the other
        // tests.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "CA"));
            assertEquals("fr", utility.getDeviceLanguageCode());
            assertEquals("CA", utility.getDeviceCountryCode());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void pwaInstalledLoadsPageThenChecksAndLogsAnswer() {
        // The test app is not debuggable at first, so remote debugging must stay off while
        // JavaScript is on.
        utility.pwaInstalled(activity);
        ShadowWebView webView = shadowOf(ShadowLastWebView.last);
        assertTrue(ShadowLastWebView.last.getSettings().getJavaScriptEnabled());
        assertFalse(ShadowLastWebView.debugging);
        assertEquals("https://your-pwa-url.com", webView.getLastLoadedUrl());
        // The test calls onPageFinished by hand, and the client answers by loading
        // javascript:checkForInstalledPWA().
        webView.getWebViewClient().onPageFinished(ShadowLastWebView.last, webView.getLastLoadedUrl());
        assertEquals("javascript:checkForInstalledPWA()", webView.getLastLoadedUrl());
        ((WebAppInterface) webView.getJavascriptInterface("AndroidPlugin")).onPWAInstalled(true);
        // get(0) holds because the answer is the first TAG line this test writes; WebAppInterface
        // logs it as "pwaInstalled: true".
        assertEquals("pwaInstalled: true", ShadowLog.getLogsForTag(ThndrAndroidUtility.TAG).get(0).msg);
        // Setting FLAG_DEBUGGABLE and calling again turns debugging on, so the flag is read on
        // every call.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        utility.pwaInstalled(activity);
        assertTrue(ShadowLastWebView.debugging);
    }
}
