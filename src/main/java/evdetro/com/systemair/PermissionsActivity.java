/*
 * Shows a checklist of runtime permissions plus the location-service state, painting each row with
 * the ok or warn colour, and lets the user go on to MainActivity only when every row passes.
 * onCreate binds the TextView fields and paints the list once. Each tap on the floating button
 * either launches MainActivity and finishes, or shows a reminder toast, and in both cases then
 * asks for the next missing permission. Because askAllPermissions requests at most one permission
 * per call, repeated taps walk through the list. onRequestPermissionsResult toasts on a denial and
 * repaints, and checkIfAllPermitted reads the view fields, so it must not run before onCreate
 * binds them.
 */
package evdetro.com.systemair;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Each request asks for a single permission under its own distinct code (100 to 105), which is
     * how onRequestPermissionsResult tells the replies apart.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 105;
    private static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 104;
    private static final int ACCESS_COARSE_LOCATION_PERMISSION_CODE = 103;
    private static final int ACCESS_NETWORK_STATE_PERMISSION_CODE = 102;
    private static final int ACCESS_WIFI_STATE_PERMISSION_CODE = 101;
    private static final int INTERNET_PERMISSION_CODE = 100;
    /**
     * Null until onCreate binds them to the layout. checkIfAllPermitted paints these rows.
     */
    TextView txtPermittedInternet = null;
    TextView txtPermittedWifiState = null;
    TextView txtPermittedNetworkState = null;
    TextView txtPermittedLocation = null;
    TextView txtPermittedWriteAccess = null;
    /**
     * This row reflects PermissionsHelper.canGetLocation, a device setting rather than a runtime
     * permission.
     */
    TextView txtCanGetLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        txtPermittedInternet = findViewById(R.id.txtPermittedInternet);
        txtPermittedWifiState = findViewById(R.id.txtPermittedWifiState);
        txtPermittedNetworkState = findViewById(R.id.txtPermittedNetworkState);
        txtPermittedLocation = findViewById(R.id.txtPermittedLocation);
        txtPermittedWriteAccess = findViewById(R.id.txtPermittedWriteAccess);
        txtCanGetLocation = findViewById(R.id.txtCanGetLocation);

        FloatingActionButton fb = findViewById(R.id.floatingActionButton);
        fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Besides deciding whether to continue, this call repaints every row, so the
                // checklist is current on each tap.
                if (checkIfAllPermitted()) {
                    Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // TASK_ON_HOME puts the home screen behind the new task. finish() then removes
                    // this screen so Back does not return to it.
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    startActivity(mainActivityIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_complete_required_actions), Toast.LENGTH_LONG).show();
                }
                // Runs on both branches. When everything is granted, each check in
                // askAllPermissions passes and no request is made.
                askAllPermissions();
            }
        });
        // Paints the initial row colours. The boolean result is not needed here.
        checkIfAllPermitted();

    }

    /**
     * Requests only the first missing permission, in this order: wifi state, network state, fine
     * location, write storage, internet. The nested else chain stops at the first check that
     * fails. For example, with wifi and network state granted but fine location not, only
     * ACCESS_FINE_LOCATION is requested, with code 104. The platform replies later through
     * onRequestPermissionsResult.
     */
    private void askAllPermissions() {

        // Stays "YES" when every check passes and nothing is requested. Otherwise it names the
        // permission that was requested.
        String msg = "YES";
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            msg = "ACCESS_WIFI_STATE";
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, ACCESS_WIFI_STATE_PERMISSION_CODE);
        } else {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                msg = "ACCESS_NETWORK_STATE";
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, ACCESS_NETWORK_STATE_PERMISSION_CODE);
            } else {
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    msg = "ACCESS_FINE_LOCATION";
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION_PERMISSION_CODE);
                } else {
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        msg = "WRITE_EXTERNAL_STORAGE";
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                    } else {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                            msg = "INTERNET";
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, INTERNET_PERMISSION_CODE);
                        }
                    }
                }
            }
        }

        Log.d("KALLE PERMISSION ACT", msg);
    }

    /**
     * Evaluates all six conditions independently rather than stopping at the first failure, so
     * every row is repainted on each call. Returns true only when all six hold. The order of
     * checks here does not matter because none depends on another.
     */
    private boolean checkIfAllPermitted() {
        boolean internetPermitted = false;
        boolean wifiStatePermitted = false;
        boolean networkStatePermitted = false;
        boolean locationPermitted = false;
        boolean writeAccessPermitted = false;
        boolean locationServicesOn = false;

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            txtPermittedInternet.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtPermittedInternet.setBackgroundColor(getResources().getColor(R.color.ok));
            internetPermitted = true;
        }


        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            txtPermittedWifiState.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtPermittedWifiState.setBackgroundColor(getResources().getColor(R.color.ok));
            wifiStatePermitted = true;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            txtPermittedNetworkState.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtPermittedNetworkState.setBackgroundColor(getResources().getColor(R.color.ok));
            networkStatePermitted = true;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            txtPermittedLocation.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtPermittedLocation.setBackgroundColor(getResources().getColor(R.color.ok));
            locationPermitted = true;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            txtPermittedWriteAccess.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtPermittedWriteAccess.setBackgroundColor(getResources().getColor(R.color.ok));
            writeAccessPermitted = true;
        }

        // askAllPermissions issues no request for this row. It turns ok only when canGetLocation
        // reports both providers enabled.
        if (!PermissionsHelper.canGetLocation(getApplicationContext())) {
            txtCanGetLocation.setBackgroundColor(getResources().getColor(R.color.warn));
        } else {
            txtCanGetLocation.setBackgroundColor(getResources().getColor(R.color.ok));
            locationServicesOn = true;
        }

        // A single false flag keeps the user on this screen.
        return internetPermitted && wifiStatePermitted && networkStatePermitted && locationPermitted && writeAccessPermitted && locationServicesOn;
    }

    /**
     * Each request carries one permission, so only grantResults[0] is examined. The length checks
     * guard against the empty array delivered when a request is interrupted. The grant branches do
     * nothing, and a denial shows a toast naming what that permission is needed for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("KALLE PERMISSION CODE", requestCode + "");
        if (requestCode == INTERNET_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), R.string.internet_permission_needed_to_run, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACCESS_NETWORK_STATE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), R.string.network_state_permission_needed_for_connecting, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACCESS_WIFI_STATE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), R.string.wifi_access_needed_for_connecting, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ACCESS_FINE_LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), R.string.fine_location_access_needed_for_connecting, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE || requestCode == JSInterface.REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(getApplicationContext(), R.string.write_permission_needed_for_export, Toast.LENGTH_LONG).show();
            }
        }
        // Repaints after every result, including unmatched codes, so a newly granted row turns ok
        // without another tap.
        checkIfAllPermitted();
    }


}
