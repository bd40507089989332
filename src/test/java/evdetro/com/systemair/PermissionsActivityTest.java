package evdetro.com.systemair;

import static org.junit.Assert.assertEquals;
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
    static final String[] ALL = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static final int[] ROWS = {R.id.txtPermittedInternet, R.id.txtPermittedWifiState, R.id.txtPermittedNetworkState,
            R.id.txtPermittedLocation, R.id.txtPermittedWriteAccess, R.id.txtCanGetLocation};

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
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
            assertEquals(app.getResources().getResourceEntryName(id), app.getColor(colourId), colour(a, id));
        }
    }

    @Test
    public void rowsAreWarnWithNothingAndOkWithEverything() {
        assertRows(start(), R.color.warn);
        shadowOf(app).grantPermissions(ALL);
        location(true);
        assertRows(start(), R.color.ok);
    }

    @Test
    public void buttonToastsAndRequestsTheNextMissingPermissionInOrder() {
        location(true);
        PermissionsActivity a = start();
        String[] order = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET};
        for (String permission : order) {
            a.findViewById(R.id.floatingActionButton).performClick();
            assertEquals(app.getString(R.string.please_complete_required_actions), ShadowToast.getTextOfLatestToast());
            PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
        }
    }

    @Test
    public void buttonWithEverythingOpensMainActivityAndFinishes() {
        shadowOf(app).grantPermissions(ALL);
        location(true);
        PermissionsActivity a = start();
        a.findViewById(R.id.floatingActionButton).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME, next.getFlags());
        assertTrue(a.isFinishing());
    }

    @Test
    public void eachDenialToastsItsStringAndEveryAnswerRepaints() {
        PermissionsActivity a = start();
        int[][] denials = {{101, R.string.wifi_access_needed_for_connecting},
                {102, R.string.network_state_permission_needed_for_connecting},
                {104, R.string.fine_location_access_needed_for_connecting},
                {100, R.string.internet_permission_needed_to_run},
                {JSInterface.REQUEST_EXTERNAL_STORAGE, R.string.write_permission_needed_for_export}};
        for (int[] denial : denials) {
            a.onRequestPermissionsResult(denial[0], new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(app.getString(denial[1]), ShadowToast.getTextOfLatestToast());
        }
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.INTERNET}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getColor(R.color.ok), colour(a, R.id.txtPermittedInternet));
        assertEquals(app.getColor(R.color.warn), colour(a, R.id.txtPermittedWifiState));
    }
}
