/*
 * Bridge called from page JavaScript to save text into Downloads. The constructor stores its
 * context in a static field that the static getBlobData reads, so the most recently constructed
 * instance's context is used. That context must be an Activity, because the permission request
 * casts it. Without storage permission nothing is written: the method asks for the permission with
 * REQUEST_EXTERNAL_STORAGE, and the page has to call again after it is granted.
 */
package evdetro.com.systemair;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JSInterface {
    private static Context _context;
    /**
     * Request code sent with the storage permission dialog, so its result can be told apart from
     * other requests.
     */
    public static int REQUEST_EXTERNAL_STORAGE = 1101;

    public JSInterface(Context context) {
        _context = context;
    }

    @JavascriptInterface
    public static void getBlobData(String description, String string) {
        int permissionCheck = ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            FSHelpers fs = new FSHelpers(_context);
            FSHelpers.saveToTextFile(description, string, fs.getDownloadsDirPath());
        } else {
            // Permission not granted prompt
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shown only when the system reports that a rationale is warranted, typically
                // after an earlier denial.
                Toast.makeText(_context, R.string.write_permission_needed_for_export, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions((Activity)_context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_EXTERNAL_STORAGE);
        }
    }


}
