/*
 * Checks PermissionsActivity's status rows and its button, along with the PermissionsHelper checks
 * it uses. setUp turns both location providers off, so each test starts with no permissions and no
 * location. Tests set permissions and providers before start(), so the activity finds them when it
 * first colours its rows. colour reads a row's background as a ColorDrawable, so any other
 * background fails with ClassCastException.
 */
package evdetro.com.systemair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {
    /**
     * The five permissions the activity checks. Granting all of them, with location on, turns
     * every row ok.
     */
    static final String[] ALL = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One row per permission plus txtCanGetLocation, so ROWS has one more entry than ALL.
     */
    static final int[] ROWS = {R.id.txtPermittedInternet, R.id.txtPermittedWifiState, R.id.txtPermittedNetworkState,
            R.id.txtPermittedLocation, R.id.txtPermittedWriteAccess, R.id.txtCanGetLocation};

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Location is off by default; tests that need it call location(true).
        location(false);
    }

    void location(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    PermissionsActivity start() {
        return Robolectric.buildActivity(PermissionsActivity.class).setup().get();
    }

    int colour(PermissionsActivity a, int id) {
        return ((ColorDrawable) ((TextView) a.findViewById(id)).getBackground()).getColor();
    }

    void assertRows(PermissionsActivity a, int colourId) {
        for (int id : ROWS) {
            // The row's resource entry name is the failure message, so a failed assert names the
            // row.
            assertEquals(app.getResources().getResourceEntryName(id), app.getColor(colourId), colour(a, id));
        }
    }

    @Test
    public void rowsAreWarnWithNothing() {
        // With nothing granted and location off, every row shows the warn colour.
        assertRows(start(), R.color.warn);
    }

    @Test
    public void buttonRequestsWhatIsMissingInOrderAndEachAnswerToastsOrRepaints() {
        // Location is on here, so the button has only permissions to ask for.
        location(true);
        PermissionsActivity a = start();
        // Each step holds the permission the next click should request, the toast shown when it is
        // denied, and the row it changes. The order is Wi-Fi state, network state, fine location,
        // write storage, then internet: internet comes last here although it is first in ALL.
        Object[][] steps = {{Manifest.permission.ACCESS_WIFI_STATE, R.string.wifi_access_needed_for_connecting, R.id.txtPermittedWifiState},
                {Manifest.permission.ACCESS_NETWORK_STATE, R.string.network_state_permission_needed_for_connecting, R.id.txtPermittedNetworkState},
                {Manifest.permission.ACCESS_FINE_LOCATION, R.string.fine_location_access_needed_for_connecting, R.id.txtPermittedLocation},
                {Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.write_permission_needed_for_export, R.id.txtPermittedWriteAccess},
                {Manifest.permission.INTERNET, R.string.internet_permission_needed_to_run, R.id.txtPermittedInternet}};
        for (Object[] step : steps) {
            a.findViewById(R.id.floatingActionButton).performClick();
            // Each click toasts the please-complete message and requests one missing permission.
            assertEquals(app.getString(R.string.please_complete_required_actions), ShadowToast.getTextOfLatestToast());
            PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            assertEquals(step[0], request.requestedPermissions[0]);
            // A denial toasts the reason and leaves the row warn. After the grant, an answer of
            // GRANTED turns the row ok, and the next click moves on because this permission is now
            // held.
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(app.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getColor(R.color.warn), colour(a, (Integer) step[2]));

            shadowOf(app).grantPermissions((String) step[0]);
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(app.getColor(R.color.ok), colour(a, (Integer) step[2]));
        }
    }

    @Test
    public void withEverythingRowsAreOkAndButtonOpensMainActivityAndFinishes() {
        shadowOf(app).grantPermissions(ALL);
        location(true);
        PermissionsActivity a = start();
        assertRows(a, R.color.ok);
        a.findViewById(R.id.floatingActionButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | TASK_ON_HOME, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, next.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void checkPermissionIsTrueWhenHeldElseRequestsIt() {
        PermissionsActivity a = start();
        // Not held: returns false and requests the permission under the given code, 7.
        assertFalse(PermissionsHelper.checkPermission(a, Manifest.permission.ACCESS_FINE_LOCATION, 7));
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PermissionsHelper.checkPermission(a, Manifest.permission.ACCESS_FINE_LOCATION, 8));
        // Held: returns true without a new request, so the last request code is still 7, not 8.
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationNeedsBothProviders() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Off/off, GPS only and network only all give false; only both providers on gives true.
        assertFalse(PermissionsHelper.canGetLocation(app));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertFalse(PermissionsHelper.canGetLocation(app));
        location(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(PermissionsHelper.canGetLocation(app));
        location(true);
        assertTrue(PermissionsHelper.canGetLocation(app));
    }
}
