/*
 * Connects a WebView's file-input requests to the system content picker and returns the picked
 * file to the page. onShowFileChooser (API 21 and up) or openFileChooser (older) stores the
 * WebView's callback and starts an ACTION_GET_CONTENT chooser under FILE_CHOOSER_REQUEST_CODE. The
 * host activity, through ActivityResultCaseDelegate and caseRequestCode, must forward the matching
 * result to activityResult, which answers the stored callback once and clears it. It also hides
 * the progress bar late in a page load and routes page console output to the log.
 */
package evdetro.com.systemair;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClientExtended extends WebChromeClient implements ActivityResultCaseDelegate {


    private Activity activity;
    /**
     * The host activity receives results for every request code it uses, so this value must stay
     * distinct from its other codes.
     */
    static final int FILE_CHOOSER_REQUEST_CODE = 1001;
    /**
     * The pending callbacks. Each is set by its own entry point and is null when no file request
     * is waiting.
     */
    private ValueCallback<Uri> filePathCallback_v4x;
    private ValueCallback<Uri[]> filePathCallback;

    public  WebChromeClientExtended(Activity activity){
        super();
        this.activity = activity;
    }
    @RequiresApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning false leaves the callback unused, so the WebView applies its default handling.
        if (fileChooserParams == null || fileChooserParams.getAcceptTypes() == null || fileChooserParams.getAcceptTypes().length <= 0){
            return false;
        }
        String mimeType = "*/*";
        if (!TextUtils.isEmpty(fileChooserParams.getAcceptTypes()[0])){
            mimeType = fileChooserParams.getAcceptTypes()[0];
        }
        this.filePathCallback = filePathCallback;
        openDefaultChooser(mimeType);
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Once progress passes 80 the bar is hidden. Nothing in this class makes it visible again.
        if (newProgress > 80) {
            activity.findViewById(R.id.pBar).setVisibility(View.INVISIBLE);
        }
        super.onProgressChanged(view, newProgress);
    }

    //for android < 5.0 (16,17,18,19...)
    public void openFileChooser(ValueCallback<Uri> filePathCallback_v4x, String acceptType, String capture){
        String mimeType = "*/*";
        if (!TextUtils.isEmpty(acceptType)){
            mimeType = acceptType;
        }
        this.filePathCallback_v4x = filePathCallback_v4x;
        openDefaultChooser(mimeType);
    }

    /**
     * CATEGORY_OPENABLE limits the picker to items that can be opened as a stream.
     */
    private void openDefaultChooser(String mimeType) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeType);
        // The result goes to the activity's onActivityResult, not to this class, which is why
        // activityResult must be called from there.
        activity.startActivityForResult(
                Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_REQUEST_CODE);
    }

    private void cleanCacheUri(){
        filePathCallback = null;
        filePathCallback_v4x = null;
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("WebClientOutput", consoleMessage.message() + " -- From line "
               + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId());
        // Returning true marks the message as handled.
        return true;
    }

    public int caseRequestCode(){
        return FILE_CHOOSER_REQUEST_CODE;
    }

    /**
     * The stored callback is chosen by SDK version, matching the entry point that stored it. A
     * cancelled pick or a missing URI is answered with null, so the WebView request never waits
     * unanswered.
     */
    public void activityResult(int resultCode, Intent intent){
        // No pending request, so stray results are ignored.
        if (filePathCallback == null && filePathCallback_v4x == null){
            return;
        }
        if (resultCode!= Activity.RESULT_OK){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                filePathCallback_v4x.onReceiveValue(null);
            } else {
                filePathCallback.onReceiveValue(null);
            }
            cleanCacheUri();
            return;
        }
        // Only a single URI is read from the intent, and a null intent is treated like a pick that
        // returned no data.
        Uri uri = intent==null ? null : intent.getData();
        if (uri==null){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                filePathCallback_v4x.onReceiveValue(null);
            } else {
                filePathCallback.onReceiveValue(null);
            }
            // the callback may only be answered once
            cleanCacheUri();
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            filePathCallback_v4x.onReceiveValue(uri);
        } else {
            filePathCallback.onReceiveValue(new Uri[]{uri});
        }
        // Clearing the callbacks lets the next file input start fresh.
        cleanCacheUri();

    }

    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
    }

}
