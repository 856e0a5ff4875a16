/*
 * Hosts a WebView that shows bundled HTML pages and bridges them to a background data service.
 * Native-to-page calls go through callJavaScript, which runs only while pageReady is true; the
 * WebViewClient page callbacks set that flag. Page-to-native calls arrive through the
 * parentActivity JavaScript interface, are moved onto the main thread with handler, and become
 * package-local broadcasts or preference writes. Service broadcasts for sync start, sync done and
 * toasts are received between onResume and onPause and passed back into the page. onResume first
 * settles the notification permission, then registers the receiver, starts the service if needed
 * and reloads the index page.
 */
package com.i3.imoconnect2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.i3.imoconnect2.data.USBPort;
import com.i3.utils.GeneralActivity;
import com.i3.utils.Utils;

import im.delight.android.webview.AdvancedWebView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends GeneralActivity {
    /**
     * TAG names both the logcat tag and the SLF4J logger, so logHelper's two outputs share one
     * name.
     */
    protected static String TAG = MainActivity.class.getSimpleName();
    protected static Logger LOG = LoggerFactory.getLogger(TAG);
    public static String APP_VERSION = "";
    public static boolean DEBUG = true;
    /**
     * Request code passed with the notification permission request.
     */
    public static final int PERMISSION_REQ = 2;
    private Context mContext = null;

    Handler handler = null;
    AdvancedWebView mWebview;
    /**
     * Gate for callJavaScript: false from onPageStarted until onPageFinished, so calls made while
     * a page loads are dropped rather than run against a half-built page.
     */
    boolean pageReady = false;
    /**
     * Set on the first permission request and never cleared in this class, so an instance asks at
     * most once and later resumes go on without the permission.
     */
    boolean permissionAsked = false;
    /**
     * Base address that connectDongle opens in an external viewer, with the stored server port
     * appended as a query parameter.
     */
    String iMoCallback = "https://app.vendor.example/";
    /**
     * Prefers the page's own showToast. callJavaScript returns quietly when the view is null or
     * the page is loading, so the native Toast is reached only when building the call throws, as
     * for a null message whose toString fails.
     */
    public void showToast(String message) {
        try {
            callJavaScript(mWebview, "showToast",message);

        } catch (Exception e) {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }

    }

    WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logHelper(Log.INFO, "shouldOverrideUrlLoading:" + url);
            // Bundled html pages without '..' stay in the WebView. Any other URL goes to whatever
            // activity handles ACTION_VIEW, and returning true in both cases stops the WebView
            // from navigating by itself.
            if (url != null && url.startsWith("file:///android_asset/html/") && !url.contains("..")) {
                view.loadUrl(url);
                return true;
            }
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(browserIntent);
            } catch (Exception ex) {
                logHelper(Log.ERROR, "shouldOverrideUrlLoading :" + ex.toString());
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            logHelper(Log.INFO, "onPageStarted:" + url);
            // The spinner shown here is dismissed in onPageFinished or onReceivedError.
            showProgressDialog(R.string.message_waiting_response);
            pageReady = false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logHelper(Log.INFO, "onPageFinished:" + url);

            dismissProgressDialog();
            // pageReady must be true before the two calls below, since callJavaScript drops
            // everything while it is false. Only bundled pages get the UI refresh and string
            // table; the error page from onReceivedError is loaded from data, so its URL never
            // matches.
            pageReady = true;
            if (url.startsWith("file:///android_asset/html/")) {
                refreshIndexPage();
                loadStringTable(url);
            }

        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            logHelper(Log.INFO, "onReceivedError:" + description);
            dismissProgressDialog();
            // Replaces the failed page with a one-line message built from the app's string
            // resource.
            String summary = "<html><body><strong>" + getString(R.string.message_network_error) + "</strong></body></html>";
            if (mWebview != null)
                mWebview.loadData(summary, "text/html", "utf-8");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature and keep-screen-on flag are set before super.onCreate and
            // setContentView, because a window feature cannot be requested once content exists;
            // any failure here is ignored and startup goes on.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = getWindow();

            if (window != null)
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception ex) {

        }
        super.onCreate(savedInstanceState);
        mContext = this;

        // Main-thread handler used to move work from JavaScript interface calls, which arrive on a
        // WebView background thread, onto the UI thread.
        handler = new Handler(getMainLooper());
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // With edge-to-edge drawing the layout extends under the system bars; padding the root by
        // their insets keeps the WebView clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        mWebview = findViewById(R.id.webview);
        WebSettings webSettings = mWebview.getSettings();
        // Pages may load file URLs, but the two settings below deny script in a file page access
        // to other file URLs and to other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Replaces the WebView's default user agent with a fixed string sent on every request.
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36");
        // Lets the page start media without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebview.setCookiesEnabled(true);
        mWebview.setThirdPartyCookiesEnabled(true);
        mWebview.setWebViewClient(webViewClient);

        // Page script reaches WebAppInterface's annotated methods through the global name
        // parentActivity.
        mWebview.addJavascriptInterface(new WebAppInterface(this), "parentActivity");
        mWebview.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console output from the page, including errors caught by callJavaScript's
                // try/catch wrapper, is logged at ERROR, which logHelper keeps even when DEBUG is
                // false.
                logHelper(Log.ERROR, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return super.onConsoleMessage(cm);

            }
        });

        pageReady = false;
    }

    public void onResume() {
        logHelper(Log.INFO, "onResume");
        super.onResume();
        // Receiver registration, service start and page load wait for the answer to the
        // notification permission request. The next onResume, after the permission dialog
        // closes, goes on whether it was granted or not.
        if (!requestAppPermission()) return;
        try {
            // create intentfilter for registering broadcast
            final IntentFilter intentFilter = new IntentFilter();
            // These three actions are the ones broadcastReceiver handles.
            intentFilter.addAction(DataServices.ACTION_SYNC_START);
            intentFilter.addAction(DataServices.ACTION_SYNC_DONE);
            intentFilter.addAction(DataServices.ACTION_SHOW_TOAST);

            // Because the receiver is not exported, it gets only broadcasts sent from within this
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception ex) {
            logHelper(Log.ERROR, "onresume:" + ex.toString());
        }
        // Starts the data service only when it is not already running; on API 26 and later it is
        // started with startForegroundService.
        if (!Utils.isMyServiceRunning(mContext, DataServices.class)) {
            logHelper(Log.INFO, "start service");

            Intent serviceIntent = new Intent(this, DataServices.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
        // The index page is reloaded on every resume with its back history dropped; its
        // onPageFinished then pushes refreshUI and the string table.
        mWebview.clearHistory();
        mWebview.loadUrl("file:///android_asset/html/index.html");

    }

    public void refreshIndexPage() {
        // An empty JSONObject is written as {}, so the page receives refreshUI({}).
        callJavaScript(mWebview, "refreshUI", new JSONObject());
    }

    /**
     * Hands the page the app's string table, each text under its name in R.string; names the app
     * doesn't ship are left out.
     */
    public void loadStringTable(String url) {
        JSONObject jsonStrings = new JSONObject();
        // Each public static int field of R.string is a resource id: getInt(null) reads it and
        // getString resolves it to text.
        for (Field field : R.string.class.getFields()) {
            try {
                jsonStrings.put(field.getName(), getString(field.getInt(null)));
            } catch (Exception ex) {
            }
        }
        // The table goes into the call as raw JSON, where callJavaScript's quote escaping turns
        // it's into it\'s, which JavaScript still reads as it's.
        callJavaScript(mWebview, "loadStringTable", jsonStrings);
    }

    /**
     * Its callbacks run on the main thread, where callJavaScript's loadUrl may be called.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            logHelper(Log.INFO, "registerReceiver:" + intent.getAction());
            String action = intent.getAction();
            // Sync start asks the page to show its loading indicator with {"show":true}.
            if (action.equalsIgnoreCase(DataServices.ACTION_SYNC_START)) {
                JSONObject jsonParams = new JSONObject();
                try {
                    jsonParams.put("show", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callJavaScript(mWebview, "showLoading", jsonParams);
            }
            // The same object is passed twice: refreshUI's call string is built before the put, so
            // refreshUI gets {} and showLoading then gets {"show":false}.
            if (action.equalsIgnoreCase(DataServices.ACTION_SYNC_DONE)) {
                JSONObject jsonParams = new JSONObject();
                callJavaScript(mWebview, "refreshUI", jsonParams);
                try {
                    jsonParams.put("show", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callJavaScript(mWebview, "showLoading", jsonParams);
            }
            if (action.equalsIgnoreCase(DataServices.ACTION_SHOW_TOAST)) {
                // Shows the service's message extra through showToast.
                showToast(intent.getStringExtra("message"));
            }
        }
    };

    /**
     * Returns true when no permission is needed (below API 33), it is already granted, or it was
     * asked for once already. Otherwise it asks for it, using a rationale dialog when the platform
     * suggests one, and returns false.
     */
    public boolean requestAppPermission() {
        String[] permissionList;
        int permissionCheck;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionList = new String[]{Manifest.permission.POST_NOTIFICATIONS};

            permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS);

            // Once permissionAsked is set, a missing permission no longer blocks onResume, and the
            // receiver, service and page start anyway.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED && !permissionAsked) {
                permissionAsked = true;

                logHelper(Log.INFO, "shouldShowRequestPermissionRationale:" + Manifest.permission.POST_NOTIFICATIONS);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    logHelper(Log.INFO, "requestAppPermission:requestPermissions");
                    // The positive button closes the dialog and then requests; the negative one
                    // only closes it and makes no request.
                    showAlertDialog(R.string.dialog_permission_notification, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "requestPermissions");
                            LOG.debug("requestPermissions");
                            dismissDialog();
                            ActivityCompat.requestPermissions(MainActivity.this, permissionList, PERMISSION_REQ);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dismissDialog();
                        }
                    });

                } else {
                    logHelper(Log.INFO, "requestAppPermission:requestPermissions");
                    ActivityCompat.requestPermissions(this, permissionList, PERMISSION_REQ);
                }

                // The resume that follows the system dialog comes back here with permissionAsked
                // set and gets true.
                return false;
            }
        }

        return true;
    }

    public void onPause() {
        logHelper(Log.INFO, "onPause");
        try {
            // Pairs with the registration in onResume; when onResume returned early for the
            // permission, nothing was registered and the resulting exception is only logged.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            logHelper(Log.ERROR, "onPause:" + ex.toString());

        }
        super.onPause();
    }


    /**
     * Builds a javascript: URL that calls methodName with the params and routes any page error to
     * console.error, which the WebChromeClient logs. Example: showToast with "a'b" yields
     * javascript:try{showToast('a\'b')}catch(error){console.error(error.message);}. Non-String
     * params are written through toString, so a JSONObject becomes an object literal. It must run
     * on the main thread, as WebView's loadUrl requires.
     */
    private void callJavaScript(AdvancedWebView view, String methodName, Object... params) {
        // A null view or a loading page makes the call a silent no-op; the call is not queued for
        // later.
        if (view == null) return;
        if (!pageReady) return;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("javascript:try{");
        stringBuilder.append(methodName);
        stringBuilder.append("(");
        String separator = "";
        for (Object param : params) {
            stringBuilder.append(separator);
            // The separator is empty before the first argument and a comma after it, giving a,b,c.
            separator = ",";

            if (param instanceof String) {
                stringBuilder.append("'");
            }
            // Single quotes are escaped for every argument, and backslashes and line breaks in a
            // String too, so a quoted string cannot end the literal early.
            String text = param.toString();
            if (param instanceof String) text = text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
            stringBuilder.append(text.replace("'", "\\'"));
            if (param instanceof String) {
                stringBuilder.append("'");
            }
        }
        stringBuilder.append(")}catch(error){console.error(error.message);}");
        String call = stringBuilder.toString();
        logHelper(Log.INFO, "callJavaScript: call=" + call);

        // Loading a javascript: URL runs the script in the current page without navigating away.
        view.loadUrl(call);
    }

    // JS Interface
    public class WebAppInterface {
        /**
         * Context used for toasts; it shadows the activity's own mContext field.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void logger(String message) {
        }

        @JavascriptInterface
        public void toast(String message) {
            // A Toast needs a looper thread, so it is posted to the main handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void webAPI(String action) {
            logHelper(Log.INFO,"webAPI:"+action);
        }
        @JavascriptInterface
        public void scan() {
            logHelper(Log.INFO,"scan");
           // Asks the service for a sync with no extras; sendBroadcast posts itself to the main
           // thread, so no handler is needed here.
           sendBroadcast(DataServices.ACTION_SYNC,null);
        }


        /**
         * Returns JSON text to the page synchronously, read on the bridge thread from static state
         * in USBPort and DataServices.
         */
        @JavascriptInterface
        public String getDevices() {
            JSONObject jsonResponse = new JSONObject();
            int connectionStatus = 0;

            // No device gives 1, more than two gives 2, one or two with a dongle reply holding
            // "error" gives 3, and otherwise 0. For example DEVICE_COUNT 1 with jsonDongle null
            // gives 0.
            if (USBPort.DEVICE_COUNT == 0)
                connectionStatus = 1;
            else if (USBPort.DEVICE_COUNT > 2)
                connectionStatus = 2;
            else if (DataServices.jsonDongle != null && DataServices.jsonDongle.has("error"))
                connectionStatus = 3;

            try {
                jsonResponse.put("ConnectionStatus",connectionStatus );
                jsonResponse.put("GroupID", DataServices.groupID );
                // A null MDM value removes the key, so the page sees no MDM field rather than
                // null.
                jsonResponse.put("MDM",  DataServices.jsonMDMData );

            } catch (Exception ex) {

            }
            // A failed put still returns whatever keys were set before it.
            return jsonResponse.toString();
        }
        @JavascriptInterface
        public void showSettings(){
            handler.post(new Runnable() {
                @Override
                public void run() {


                    JSONObject jsonConfig = new JSONObject();
                    try {
                        // The port falls back to DataServices.DEFAULT_SERVER_PORT under the
                        // socketIOPort preference, the same key saveSetting and connectDongle use.
                        jsonConfig.put("version",
                                getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        jsonConfig.put("port",prefs.getInt("socketIOPort", DataServices.DEFAULT_SERVER_PORT));
                        jsonConfig.put("show", true);

                    } catch (Exception ex) {

                        logHelper(Log.ERROR,"GET package error");
                    }

                    // A failure leaves later keys out but the call still goes; if the version
                    // lookup throws, the page gets {} with no show flag.
                    callJavaScript(mWebview,"showSettings", jsonConfig);

                }
            });

        }
        @JavascriptInterface
        public void saveSetting(String data){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonConfig = new JSONObject(data);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                        // Writes only when data has a port that differs from the stored one. With
                        // 3000 stored, {"port":3000} changes nothing and {"port":3001} writes and
                        // broadcasts; bad JSON or a non-integer port is ignored.
                        if (jsonConfig.has("port") && jsonConfig.getInt("port") != prefs.getInt("socketIOPort", DataServices.DEFAULT_SERVER_PORT)) {
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putInt("socketIOPort", jsonConfig.getInt("port"));
                            editor.apply();
                            // apply updates the in-memory preferences at once, so a reader in this
                            // process that handles the broadcast sees the new port.
                            sendBroadcast(DataServices.ACTION_SERVER_PORT_CHANGED, null);
                        }
                    } catch (Exception ex) {

                    }

                }
            });
        }

        @JavascriptInterface
        public void connectDongle() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Same status rule as getDevices; only status 0 opens the external page, and
                    // every other status asks the service to sync instead.
                    int connectionStatus = 0;

                    if (USBPort.DEVICE_COUNT == 0)
                        connectionStatus = 1;
                    else if (USBPort.DEVICE_COUNT > 2)
                        connectionStatus = 2;
                    else if (DataServices.jsonDongle != null && DataServices.jsonDongle.has("error"))
                        connectionStatus = 3;

                    if (connectionStatus == 0) {

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        int socketIOPort = prefs.getInt("socketIOPort", DataServices.DEFAULT_SERVER_PORT);
                        // For example a stored port 3000 gives the base address followed by
                        // ?serverPort=3000.
                        String url = iMoCallback + "?serverPort=" + socketIOPort;
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainActivity.this.startActivity(browserIntent);
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "launchShortCut2 :" + ex.toString());
                        }

                    } else {
                        sendBroadcast(DataServices.ACTION_SYNC,null);
                    }
                }
            });

        }
        @JavascriptInterface
        public void showShowTo() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Opens a fixed guide page outside the app, the same way
                    // shouldOverrideUrlLoading hands off links.
                    String url = "https://docs.vendor.example/quick-start-guide.html";
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainActivity.this.startActivity(browserIntent);
                    } catch (Exception ex) {
                        logHelper(Log.ERROR, "launchShortCut2 :" + ex.toString());
                    }

                }
            });

        }
        @JavascriptInterface
        public void bindDevice(String id, String bind) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // no binding changes while a game is running
                    if (DataServices.CONNECTION_STATUS == 4) {
                        showToast(getString(R.string.message_stage_gaming));
                        return;
                    }
                    // id and bind reach the service as String extras of ACTION_BIND_CHANGED.
                    Map<String, String> params = new HashMap<>();
                    params.put("id", id);
                    params.put("bind", bind);
                    sendBroadcast(DataServices.ACTION_BIND_CHANGED, params);
                }
            });


        }
        @JavascriptInterface
        public void groupChange(final String groupID) {
            logHelper(Log.INFO,"groupChange:"+groupID);

            // Parsed on the bridge thread before anything is posted, so a non-numeric groupID
            // throws out of this call and nothing is stored.
            final int id = Integer.parseInt(groupID);
            // The if guards only the post, so choosing the current group does nothing.
            // DataServices.groupID is not set here; the change travels through the groupID
            // preference and ACTION_GROUP_CHANGED.
            if (id != DataServices.groupID)
            handler.post(new Runnable() {
                @Override
                public void run() {



                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("groupID", id);
                        editor.apply();
                        sendBroadcast(DataServices.ACTION_GROUP_CHANGED, null);


                }
            });
        }
    }


    /**
     * Writes each message to both logcat and SLF4J at the matching level; levels outside the five
     * cases, such as ASSERT, print nothing.
     */
    public static void logHelper(int level, String log) {

        // Android levels run VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6, so with DEBUG false only
        // WARN and ERROR pass.
        if (!DEBUG && level <= Log.INFO) {
            return;
        }
        switch (level) {
            case Log.ERROR:
                Log.e(TAG, log);
                LOG.error(log);
                break;
            case Log.INFO:
                Log.i(TAG, log);
                LOG.info(log);
                break;
            case Log.DEBUG:
                Log.d(TAG, log);
                LOG.debug(log);
                break;
            case Log.VERBOSE:
                Log.v(TAG, log);
                LOG.trace(log);
                break;
            case Log.WARN:
                Log.w(TAG, log);
                LOG.warn(log);
                break;
        }

    }
    /**
     * Overloads Context.sendBroadcast with an action and optional string extras; the work is
     * posted to handler, so it may be called from the bridge thread.
     */
    private void sendBroadcast(String action, Map<String, String> extras){

        handler.post(new Runnable() {
            @Override
            public void run() {
                logHelper(Log.INFO,"sendBroadcast:"+action);
                try {
                    Intent intentSync = new Intent();
                    intentSync.setAction(action);
                    if (extras != null) {
                        Iterator<String> iterator = extras.keySet().iterator();
                        while (iterator.hasNext()){
                            String name = iterator.next();
                            intentSync.putExtra(name, extras.get(name));
                        }

                    }

                    // Setting the package limits delivery to receivers in this app.
                    intentSync.setPackage(getPackageName());
                    mContext.sendBroadcast(intentSync);
                } catch (Exception ex){
                    logHelper(Log.ERROR,"sendBroadcast:"+ex.toString());
                }
            }
        });

    }
}
