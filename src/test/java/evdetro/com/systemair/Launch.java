/*
 * Drives the app from its launcher activity onward under Robolectric. start() fakes a Wi-Fi
 * connection through onWifi and, on an IAM_ network, starts a UnitStandIn. It then builds each
 * activity in turn, waits on ModBusConfig's list or drives PermissionsActivity's gate, and renders
 * the screen with show and print. The next started intent taken from the activity's shadow decides
 * whether the loop goes on. MainActivityTest reuses onWifi, so both classes set up the network the
 * same way.
 */
package evdetro.com.systemair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app and this plays the phone's part. It opens the launcher
 * activity, answers the system's dialogs as a user would, and starts each activity that the app
 * asks for, printing every screen and writing it to target/screens/. The phone is on the Wi-Fi
 * -Dssid names (an ordinary one by default); on IAM_&lt;name&gt; the unit stand-in serves on
 * 127.0.0.1:502, the hotspot's DHCP server. Run: mvn test -Dtest=Launch [-Dssid=IAM_name]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    static final String[] ACCESS_POINTS = {"Home", "Office 5G", "Guest"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ssid = System.getProperty("ssid", "HomeNet");
        boolean hotspot = ssid.startsWith("IAM_");
        // The network must be faked before any activity is built, because MainActivityTest shows
        // MainActivity choosing its next screen, and the hotspot address it passes on, during
        // setup.
        onWifi(app, ssid, hotspot ? 0x0100007F : 0x0101A8C0);
        // Started before the first activity so the socket already listens when ModBusConfig
        // connects. The finally block closes it even if an activity throws, which frees port 502.
        UnitStandIn unit = hotspot ? new UnitStandIn("127.0.0.1", 502, ACCESS_POINTS) : null;
        try {
            // Null when the package declares no launcher activity, in which case the loop body
            // never runs.
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The loop ends when an activity starts nothing further. n numbers the screenshots in
            // launch order: the first screen is saved as 1-<name>.png, the second as 2-<name>.png.
            for (int n = 1; intent != null; n++) {
                // asSubclass throws ClassCastException at once if the named class is not an
                // Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() runs create, start, postCreate and resume and makes the activity
                // visible, so any intent it starts on the way is already recorded on its shadow.
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                if (activity instanceof ModBusConfig) {
                    waitForList((ListView) activity.findViewById(R.id.listview));
                }
                // Taken before the gate is passed, so the permission screen is captured as first
                // shown.
                show(activity, n);
                if (activity instanceof PermissionsActivity) {
                    passGate((PermissionsActivity) activity);
                }
                // getNextStartedActivity removes each intent it returns. Intents with no component
                // are skipped, because Class.forName needs a class name.
                do {
                    intent = shadowOf(activity).getNextStartedActivity();
                } while (intent != null && intent.getComponent() == null);
            }
        } finally {
            if (unit != null) {
                unit.close();
            }
        }
    }

    /**
     * Fakes a connected Wi-Fi network. The SSID goes into WifiInfo and the DHCP server address
     * into DhcpInfo as the raw int DhcpInfo stores. The same connected TYPE_WIFI NetworkInfo is
     * registered both by type and as the active network, so a lookup either way finds Wi-Fi
     * connected.
     */
    static void onWifi(Context context, String ssid, int dhcpServer) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = dhcpServer;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Arguments: detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true, state
        // CONNECTED.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** The user turns location on, then presses the button and allows each permission asked for. */
    static void passGate(PermissionsActivity gate) {
        // Both providers are enabled because PermissionsActivityTest shows canGetLocation is false
        // unless GPS and network are both on.
        LocationManager location = (LocationManager) gate.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // PermissionsActivityTest shows each press requesting one missing permission, five in all,
        // so several presses are needed. isFinishing turns true once the button starts
        // MainActivity with everything held. The cap of 10 ends the loop if the gate never
        // finishes.
        for (int press = 0; press < 10 && !gate.isFinishing(); press++) {
            gate.findViewById(R.id.floatingActionButton).performClick();
            PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the earlier request when a press asks for
            // nothing new. The held-permission check stops that request from being answered a
            // second time.
            if (request != null && gate.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // The grant goes to the shadow application first, so checkSelfPermission sees it;
                // the callback then reports it as the user's answer.
                shadowOf(gate.getApplication()).grantPermissions(request.requestedPermissions);
                gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
        }
    }

    /**
     * Polls up to 200 times at 100 ms, about 20 seconds in all, idling the main looper each time
     * so posted list updates run. It returns early once the list has as many rows as
     * ACCESS_POINTS, and returns silently on timeout.
     */
    static void waitForList(ListView list) throws InterruptedException {
        for (int i = 0; i < 200 && list.getCount() < ACCESS_POINTS.length; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints the screen's text, then draws the decor view into a full-screen ARGB_8888 bitmap
     * saved as PNG. The class's NATIVE graphics mode is what makes draw produce real pixels.
     */
    static void show(Activity activity, int n) throws Exception {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Measuring and laying out at exactly the display size makes the view fill the bitmap it
        // is drawn into.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
        // Creates target/screens on first use; an existing folder is left as is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
    }

    /**
     * Walks the visible view tree depth-first, printing a WebView's last loaded URL and a
     * non-empty TextView's text. A view that is not shown is skipped together with all its
     * children, because isShown is false for them.
     */
    static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
