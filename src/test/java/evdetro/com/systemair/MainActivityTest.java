/*
 * Checks MainActivity's two start-up paths and the web client it hosts, with Wi-Fi faked through
 * Launch.onWifi. On an IAM_ network the activity hands off to ModBusConfig with the hotspot
 * address and makes no WebView. Elsewhere, web() gives an activity whose WebView, WebChromeClient
 * and JSInterface are inspected through their shadows. The tests cover page setup and progress,
 * export to Downloads gated on write permission, the file chooser round trip through
 * onActivityResult, back navigation, and how getCurrentSsid reads the connection.
 */
package evdetro.com.systemair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric gives each test a fresh application, and JUnit a fresh instance of this class,
     * so no state carries over through this field.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onTheUnitsHotspotItOpensModBusConfigWithTheHotspotAddress() {
        Launch.onWifi(app, "IAM_Unit", 0x0100007F);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ModBusConfig.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", next.getStringExtra(ModBusConfig.EXTRA_HOTSPOT_IP));
        // No WebView is made on this path, so myWebView stays null and back finishes the activity.
        assertNull(main.myWebView);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Any SSID without the IAM_ prefix takes the web path.
     */
    MainActivity web() {
        Launch.onWifi(app, "HomeNet", 0x0101A8C0);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Keeps what the app asks of WebView's content debugging, which Robolectric's shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Stays null until the app calls setWebContentsDebuggingEnabled with either value. The
         * test clears it first, because a static field outlives a single test in the same JVM.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void elsewhereItShowsTheWebClient() {
        DebuggingShadow.debugging = null;
        MainActivity main = web();
        // Still null, so the app did not call setWebContentsDebuggingEnabled at all, with either
        // argument.
        assertNull(DebuggingShadow.debugging);
        ShadowWebView page = shadowOf(main.myWebView);
        assertEquals(app.getString(R.string.client_url), page.getLastLoadedUrl());
        assertTrue(main.myWebView.getSettings().getJavaScriptEnabled());
        assertTrue(main.myWebView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(page.getWebViewClient() instanceof MainActivity.WClient);
        assertTrue(page.getJavascriptInterface("AndroidClient") instanceof JSInterface);
        View bar = main.findViewById(R.id.pBar);
        // Progress 80 leaves the bar visible and 81 hides it, so the switch lies between them. The
        // bar becomes INVISIBLE, not GONE, and keeps its space in the layout.
        page.getWebChromeClient().onProgressChanged(main.myWebView, 80);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page.getWebChromeClient().onProgressChanged(main.myWebView, 81);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        page.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        assertEquals("ready -- From line 3 of app.js", ShadowLog.getLogsForTag("WebClientOutput").get(0).msg);
    }

    @Test
    public void exportWritesToDownloadsOnlyWithWritePermission() throws Exception {
        MainActivity main = web();
        JSInterface client = (JSInterface) shadowOf(main.myWebView).getJavascriptInterface("AndroidClient");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Before the permission is held, a call must toast the reason and request only
        // WRITE_EXTERNAL_STORAGE under JSInterface.REQUEST_EXTERNAL_STORAGE, writing no file.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        client.getBlobData("log:2", "first");
        assertEquals(app.getString(R.string.write_permission_needed_for_export), ShadowToast.getTextOfLatestToast());
        assertEquals(JSInterface.REQUEST_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Downloads may not exist yet, so an absent folder passes as well as an empty one.
        assertFalse(downloads.exists() && downloads.list().length > 0);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, "log:2" is saved as log_2_<digits>.txt: the colon becomes an underscore
        // and a numeric suffix is added, and the text is written unchanged.
        client.getBlobData("log:2", "exported text");
        // A name holding "../" produces no file. Downloads still has exactly one file, and its
        // parent holds no x_ file.
        client.getBlobData("../x", "escaped");
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("log_2_\\d+\\.txt"));
        assertEquals("exported text", new String(Files.readAllBytes(files[0].toPath())));
        assertEquals(0, downloads.getParentFile().listFiles((dir, name) -> name.startsWith("x_")).length);
    }

    @Test
    public void fileInputOpensTheChooserAndHandsBackThePick() {
        MainActivity main = web();
        WebChromeClient chrome = shadowOf(main.myWebView).getWebChromeClient();
        // A one-slot array lets the lambda record the answer. "none" means the callback has not
        // run, which is distinct from a null answer.
        final Object[] answer = {"none"};
        ValueCallback<Uri[]> callback = value -> answer[0] = value;

        // With no accept types it returns false and starts no chooser.
        assertFalse(chrome.onShowFileChooser(main.myWebView, callback, accepting()));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // With a type it returns true and starts a chooser for result with request code 1001. The
        // chooser wraps an ACTION_GET_CONTENT intent of that type in EXTRA_INTENT.
        assertTrue(chrome.onShowFileChooser(main.myWebView, callback, accepting("image/*")));
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/picked/1");
        // RESULT_OK with data hands the callback a one-element array holding the picked Uri.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answer[0]);

        chrome.onShowFileChooser(main.myWebView, callback, accepting(""));
        assertEquals("*/*", ((Intent) shadowOf(main).getNextStartedActivityForResult().intent
                .getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Cancelling, and an OK result that carries no data, both answer the callback with null.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        answer[0] = "none";
        chrome.onShowFileChooser(main.myWebView, callback, accepting("image/*"));
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertNull(answer[0]);

        answer[0] = "none";
        // Lowering SDK_INT to JELLY_BEAN_MR2 takes the older openFileChooser path, which also
        // answers null on a cancelled request 1001.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        ((WebChromeClientExtended) chrome).openFileChooser(value -> answer[0] = value, "", "");
        main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    /**
     * Gives only the accept types; the other members return fixed values. createIntent returns
     * null, so the chooser intent checked above is built by the code under test.
     */
    static WebChromeClient.FileChooserParams accepting(final String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void backGoesToThePreviousPageUnlessItIsSignIn() {
        MainActivity main = web();
        ShadowWebView pages = shadowOf(main.myWebView);
        pages.pushEntryToHistory(app.getString(R.string.client_url));
        // With the client page as the only pushed entry, back leaves it shown and keeps the
        // activity open.
        main.onBackPressed();
        assertEquals(app.getString(R.string.client_url), main.myWebView.getUrl());
        assertFalse(main.isFinishing());

        // From a second page, back returns to the client page.
        pages.pushEntryToHistory("https://app.vendor.example/units");
        main.onBackPressed();
        assertEquals(app.getString(R.string.client_url), main.myWebView.getUrl());

        // When the previous entry is the sign-in page, back stays on the current page rather than
        // going to it, and the activity stays open.
        pages.pushEntryToHistory("https://sso.vendor.example/login");
        pages.pushEntryToHistory("https://app.vendor.example/home");
        main.onBackPressed();
        assertEquals("https://app.vendor.example/home", main.myWebView.getUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void currentSsidIsTheQuotedNameOnlyWhenConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null. After onWifi the name comes back wrapped in double quotes.
        // An active Wi-Fi network that is disconnected gives null again, even though WifiInfo
        // still holds the name.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(MainActivity.getCurrentSsid(app));
        Launch.onWifi(app, "HomeNet", 0);
        assertEquals("\"HomeNet\"", MainActivity.getCurrentSsid(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(MainActivity.getCurrentSsid(app));
    }
}
