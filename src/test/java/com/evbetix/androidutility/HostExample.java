/*
 * Drives every public call of ThndrAndroidUtility once in a single Robolectric run against a
 * freshly built Activity, and reads each outcome from the shadow framework rather than from a
 * device. A viewer activity with a matching VIEW filter is registered first, so hasAppIntent has
 * an app to find. Started intents are pulled with getNextStartedActivity right after the call that
 * made them, so each printout matches its call. ShadowLastWebView exposes the WebView that
 * pwaInstalled creates, and the run fires that view's page-finished and JavaScript callbacks
 * itself.
 */
package com.evbetix.androidutility;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the Unity game: calls each job of the plug-in once with its current Activity and
 * prints what came back. Inputs: -Dlink, -Dtext, -Dimage (a file; without it a drawn PNG).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLastWebView.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // The defaults let the run work with no -D flags; the link's scheme also becomes the data
        // scheme of the viewer filter below.
        String link = System.getProperty("link", "https://example.com");
        String text = System.getProperty("text", "Hello");
        // Null when -Dimage is absent, which selects the drawn-PNG branch further down.
        String image = System.getProperty("image");
        // Sends Log output, including the plug-in's TAG lines such as the pwaInstalled answer, to
        // the console.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName app = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ActivityInfo info = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        // This label is what hasAppIntent reports back as appName.
        info.nonLocalizedLabel = "Viewer";
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The test class shows that an app whose filter lacks CATEGORY_DEFAULT is not listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(Uri.parse(link).getScheme());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
        ThndrAndroidUtility utility = ThndrAndroidUtility.getInstance();

        System.out.println("language: " + utility.getDeviceLanguageCode() + ", country: " + utility.getDeviceCountryCode());
        System.out.println("notifications enabled: " + utility.areNotificationsEnabled(activity));

        // Passing false for the last argument keeps logging on, so the plug-in's TAG lines appear
        // in the output.
        ThndrAndroidUtility.SafeIntents intents = utility.hasAppIntent(activity, link, false);
        System.out.println("hasAppIntent: " + intents.hasIntent);
        // When nothing matches, availableIntents is null rather than an empty array, so it is
        // checked before the loop.
        if (intents.availableIntents == null) System.out.println("  availableIntents: null");
        else for (ThndrAndroidUtility.IntentAppData data : intents.availableIntents)
            System.out.println("  app: " + data.appName + ", icon: " + data.appIcon.length + " bytes");

        utility.shareMessage(activity, text);
        // shareMessage starts a chooser, and the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("shareMessage: " + inner.getType() + " \"" + inner.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        utility.openAppSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openAppSettings: " + settings.getAction() + " " + settings.getData());

        byte[] bytes;
        if (image != null) {
            bytes = Files.readAllBytes(Paths.get(image));
        } else {
            // A 32x24 solid-blue bitmap, encoded as PNG, is used when no file is given.
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            bytes = png.toByteArray();
        }
        // Passing bytes.length shares the whole buffer; the callback prints its result as it runs.
        utility.shareImage(activity, bytes, bytes.length, text,
                (success, message) -> System.out.println("shareImage callback: " + success + " \"" + message + "\""));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // When the bytes cannot be decoded, no chooser is started and getNextStartedActivity
        // returns null.
        if (chooser == null) System.out.println("  no chooser");
        else {
            inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  chooser: " + inner.getType() + " " + inner.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        utility.pwaInstalled(activity);
        ShadowWebView webView = shadowOf(ShadowLastWebView.last);
        System.out.println("pwaInstalled loaded: " + webView.getLastLoadedUrl());
        // The run calls the client's onPageFinished itself, after which the client should have
        // loaded the check script.
        webView.getWebViewClient().onPageFinished(ShadowLastWebView.last, webView.getLastLoadedUrl());
        System.out.println("  after page load: " + webView.getLastLoadedUrl());
        ((WebAppInterface) webView.getJavascriptInterface("AndroidPlugin")).onPWAInstalled(true);
    }
}
