/*
 * Entry screen that picks its path from the current Wi-Fi connection. When the Wi-Fi SSID starts
 * with the quoted IAM_ prefix, onCreate hands the DHCP server address to ModBusConfig. Otherwise
 * it configures a WebView with JavaScript, storage, cookies and the AndroidClient bridge, and
 * loads the client URL from resources. Back presses walk the web history, file chooser results
 * reach the chrome client, and each finished page load flushes cookies through WClient.
 */
package evdetro.com.systemair;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public class MainActivity extends AppCompatActivity {
    /**
     * Stays null when onCreate takes the hotspot branch; onBackPressed tests for that.
     */
    WebView myWebView = null;
    /**
     * Set only on the web branch; onActivityResult forwards file chooser results to it.
     */
    WebChromeClientExtended chromeClient;
    WClient client = null;
    String _url = "";


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _url = getResources().getString(R.string.client_url);
        Log.d("APPLOG MAIN ACT", "Jajjemens\u00e5atte...");
        Log.d("APPLOG", "Vi \u00e4r i MainActivity");
        setContentView(R.layout.activity_main);

        // getIAMInfo always returns an object; its fields stay null when Wi-Fi is not connected.
        IAMInfo info = getIAMInfo();
        Log.d("APPLOG", info == null ? "info == null" : ("" + info.hotspotName));
        Log.d("APPLOG", info == null ? "info == null" : ("" + info.hotspotIp ));

        if (info != null) {
            Log.d("APPLOG", "Hotspot b\u00f6rjar med \"IAM_ : " + (("" + info.hotspotName).startsWith("\"IAM_")));
        }

        // Android reports a UTF-8 SSID wrapped in double quotes, so the prefix includes the
        // leading quote: a network named IAM_01 arrives as "IAM_01" with its quotes. This activity
        // is not finished, so backing out of ModBusConfig returns here with no web view loaded.
        if (info != null && info.hotspotName != null && info.hotspotName.startsWith("\"IAM_")) {
            Intent intent = new Intent(this, ModBusConfig.class);
            intent.putExtra(ModBusConfig.EXTRA_HOTSPOT_IP, info.hotspotIp);
            startActivity(intent);
        } else {

            myWebView = findViewById(R.id.webview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);

            // setAcceptThirdPartyCookies exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(myWebView, true);
            }

            CookieManager.getInstance().setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Remote WebView debugging is switched on only for debuggable builds.
                if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

            myWebView.getSettings().setAllowContentAccess(true);
            myWebView.getSettings().setAllowFileAccess(true);

            client = new WClient();

            myWebView.setWebViewClient(client);

            chromeClient = new WebChromeClientExtended(this);
            myWebView.setWebChromeClient(chromeClient);

            myWebView.getSettings().setDatabaseEnabled(true);
            myWebView.getSettings().setDomStorageEnabled(true);

            // Page scripts reach JSInterface under the name AndroidClient, for example
            // AndroidClient.getBlobData(name, text).
            myWebView.addJavascriptInterface(new JSInterface(this), "AndroidClient");

            myWebView.loadUrl(_url);
        }
    }

    @Override
    public void onBackPressed() {
        // No web view when the hotspot configuration was opened instead
        if (myWebView == null) {
            super.onBackPressed();
            return;
        }
        WebBackForwardList history = myWebView.copyBackForwardList();
        // Going back happens only when an earlier entry exists and its URL lacks the excluded
        // host. Otherwise, including on the first page, the press is consumed and the activity
        // stays. Example: with history [page on that host, second page] at index 1, Back does
        // nothing.
        if (history.getCurrentIndex() > 0 && !history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains("sso.vendor.example")) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns the SSID when the active network is connected and Wi-Fi reports a non-blank name,
     * else null. The connection check uses whichever network is active, not specifically Wi-Fi.
     */
    public static String getCurrentSsid(Context context) {
        String ssid = null;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return null;
        }
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !connectionInfo.getSSID().trim().isEmpty()) {
                ssid = connectionInfo.getSSID();
            }
        }
        return ssid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the file chooser's code is forwarded to chromeClient. Other codes are ignored.
        switch (requestCode) {
            case WebChromeClientExtended.FILE_CHOOSER_REQUEST_CODE:
                chromeClient.activityResult(resultCode, data);
                break;

        }
    }

    /**
     * Unlike getCurrentSsid, this checks the Wi-Fi network itself. The IP is the address of the
     * DHCP server that granted the current lease; a conversion failure shows a toast and leaves
     * hotspotIp null.
     */
    public IAMInfo getIAMInfo() {
        IAMInfo info = new IAMInfo();

        Context context = getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                info.hotspotName = connectionInfo.getSSID();
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                try {
                    info.hotspotIp = convertIPAddress(dhcpInfo.serverAddress);
                } catch (UnknownHostException e) {
                    Toast.makeText(this, "Unable to resolve IP address", Toast.LENGTH_LONG).show();
                }
            }
        }
        return info;
    }

    public String convertIPAddress(int ipAddress) throws UnknownHostException {
        if(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)){
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        return InetAddress.getByAddress(ipByteArray).getHostAddress();
    }

    /**
     * Filled by getIAMInfo; either field may be null.
     */
    public class IAMInfo {
        public String hotspotName;
        public String hotspotIp;
    }


    public class WClient extends WebViewClient {

        /**
         * Builds an android.resource URI from the package of the R class and a raw resource id.
         */
        public String getURLForResource(int resourceId) {
            return Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + resourceId).toString();
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Writes cookies to persistent storage after each page so the session survives the
            // process being killed. flush() exists from Lollipop; older WebViews sync on their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            }
            super.onPageFinished(view, url);
        }

    }
}
