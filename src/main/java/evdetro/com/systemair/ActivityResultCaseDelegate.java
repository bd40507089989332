/*
 * Contract pairing one activity request code with a handler for the result that comes back under
 * it.
 */
package evdetro.com.systemair;

import android.content.Intent;

interface ActivityResultCaseDelegate {

    int caseRequestCode();
    void activityResult(int resultCode, Intent data);
}
