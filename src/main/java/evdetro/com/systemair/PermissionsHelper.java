/*
 * Static helpers used by the permission screen and other callers. One checks a single runtime
 * permission and, if it is denied, fires a request for it. The other reports whether the device's
 * location providers are switched on.
 */
package evdetro.com.systemair;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

public class PermissionsHelper {
    /**
     * Returns true when the permission is already granted. On denial it starts an asynchronous
     * request and returns false, and the answer arrives in the activity's
     * onRequestPermissionsResult under permissionCode, so the caller must check again later.
     */
    public static boolean checkPermission(Activity callingActivity, String permissionAsString, int permissionCode) {

        if (ActivityCompat.checkSelfPermission(
                callingActivity,
                permissionAsString) ==
                PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                    callingActivity,
                    new String[]{permissionAsString},
                    permissionCode);
            return false;
        } else {
            return true;
        }
    }


    /**
     * True only when both the GPS and the network providers are enabled. An exception from either
     * lookup leaves that flag false.
     */
    public static boolean canGetLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try{
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }catch(Exception ex){}

        try{
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}

        return gps_enabled && network_enabled;
    }

}
