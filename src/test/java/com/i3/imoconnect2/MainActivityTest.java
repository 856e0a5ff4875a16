/*
 * Checks MainActivity's side of the app: the notification permission flow at start, the WebView
 * that loads the bundled page, and the JavaScript interface named parentActivity through which the
 * page calls back. Calls the app makes into the page are read from its log with pageCalls,
 * broadcasts it sends with broadcasts, and activities it starts with nextLink. launch gives a
 * running activity with those logs cleared.
 */
package com.i3.imoconnect2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.i3.imoconnect2.data.USBPort;
import com.i3.imoconnect2.host.AppStart;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    static final String INDEX = "file:///android_asset/html/index.html";
    ActivityController<MainActivity> controller;
    WebView webView;
    MainActivity.WebAppInterface page;

    MainActivity launch() {
        // Granting the permission first lets creation go straight to starting the service and
        // loading the page, instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = controller.get().findViewById(R.id.webview);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        controller.start().resume().visible();
        idle();
        // The page reaches the activity through the object registered under parentActivity; the
        // tests call it directly, as the page would.
        page = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("parentActivity");
        // Clearing the log here means pageCalls only sees calls made after launch.
        ShadowLog.clear();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the javascript: calls the app made on its page */
    static List<String> pageCalls() {
        // 36 is the length of the prefix "callJavaScript: call=javascript:try{". A message
        // "callJavaScript: call=javascript:try{refreshUI({})}catch..." therefore yields
        // "refreshUI({})".
        return ShadowLog.getLogsForTag("MainActivity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("callJavaScript: call=javascript:try{"))
                .map(msg -> msg.substring(36, msg.indexOf("}catch"))).collect(Collectors.toList());
    }

    List<String> broadcasts() {
        // The actions of every broadcast the app has sent, in sending order.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    String nextLink() {
        // Takes the next started activity off Robolectric's queue, so each link is seen once; the
        // result is the action, a space, then the URI.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void withoutNotificationPermissionItAsksFirstAndStartsNothing() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Without the permission, the first setup requests it and neither starts the service nor
        // loads a page.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
        // denied: the app goes on without it
        controller.pause().resume();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(INDEX, shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());

        // With the rationale flag set, the activity shows its own dialog with the permission text
        // and requests the permission only once the accept button is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView content = controller.get().findViewById(R.id.dialog_content);
        assertEquals(app.getString(R.string.dialog_permission_notification), content.getText().toString());
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.get().findViewById(R.id.dialog_button_accept).performClick();
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void withPermissionItStartsTheServiceOnceAndLoadsThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().findViewById(R.id.webview);
        assertEquals(DataServices.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(INDEX, shadowOf(webView).getLastLoadedUrl());
        // Neither file-URL access setting may be on for the bundled page.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs() || webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(DataServices.ACTION_SYNC_DONE)));
        // Opening the asset throws if html/index.html is missing, so the loaded URL is backed by a
        // real file.
        app.getAssets().open("html/index.html").close();

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // progressImage exists between page start and page finish, and is removed once the page
        // finishes.
        client.onPageStarted(webView, INDEX, null);
        assertNotNull(controller.get().findViewById(R.id.progressImage));
        client.onPageFinished(webView, INDEX);
        assertNull(controller.get().findViewById(R.id.progressImage));
        // On finish, the page first gets refreshUI with an empty object, then the string table.
        List<String> calls = pageCalls();
        assertEquals("refreshUI({})", calls.get(0));
        assertTrue(calls.get(1).startsWith("loadStringTable({\"app_name\":\"Cube Connect\""));

        // A load error replaces the page with inline data holding the network error message.
        client.onReceivedError(webView, -2, "offline", INDEX);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains(app.getString(R.string.message_network_error)));

        // With the service already running, a later resume must not start another.
        service = AppStart.startService(app);
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bundledLinksStayAndOthersGoOutside() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning true means the app handles the URL itself: bundled asset URLs stay in the
        // WebView, while others open outside it as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/html/help.html"));
        assertEquals("file:///android_asset/html/help.html", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextLink());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertEquals(Intent.ACTION_VIEW + " https://example.org/page", nextLink());
    }

    @Test
    public void getDevicesReportsDongleStatusGroupAndDevices() throws Exception {
        launch();
        DataServices.groupID = 2;
        DataServices.jsonMDMData = new JSONObject().put("A1B2C3D4E5F6", new JSONObject().put("bind", "y"));
        // Traced through the cases: resetApp leaves DEVICE_COUNT 0 and jsonDongle null, which
        // gives 1. Three devices give 2. One device with an error in jsonDongle gives 3, and one
        // device with a version gives 0.
        assertEquals(1, new JSONObject(page.getDevices()).getInt("ConnectionStatus"));
        USBPort.DEVICE_COUNT = 3;
        assertEquals(2, new JSONObject(page.getDevices()).getInt("ConnectionStatus"));
        USBPort.DEVICE_COUNT = 1;
        DataServices.jsonDongle = new JSONObject().put("error", "55 81");
        assertEquals(3, new JSONObject(page.getDevices()).getInt("ConnectionStatus"));
        DataServices.jsonDongle = new JSONObject().put("version", "v1.12");
        JSONObject devices = new JSONObject(page.getDevices());
        assertEquals(0, devices.getInt("ConnectionStatus"));
        assertEquals(2, devices.getInt("GroupID"));
        assertEquals("y", devices.getJSONObject("MDM").getJSONObject("A1B2C3D4E5F6").getString("bind"));
    }

    @Test
    public void scanAndConnectAskForASyncOrOpenTheWebAppAndGuide() {
        launch();
        // scan only asks the service for a sync, by broadcast.
        page.scan();
        idle();
        assertEquals(DataServices.ACTION_SYNC, broadcasts().get(0));
        // With no dongle, connectDongle sends a second broadcast and opens nothing.
        page.connectDongle();
        idle();
        assertEquals(2, broadcasts().size());
        assertNull(nextLink());

        USBPort.DEVICE_COUNT = 1;
        DataServices.jsonDongle = new JSONObject();
        // With one device and a jsonDongle, it opens the web app with the server port 4200 in the
        // query instead.
        page.connectDongle();
        idle();
        assertEquals(Intent.ACTION_VIEW + " https://app.vendor.example/?serverPort=4200", nextLink());
        page.showShowTo();
        idle();
        assertEquals(Intent.ACTION_VIEW + " https://docs.vendor.example/quick-start-guide.html", nextLink());
        page.toast("hi");
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindDeviceIsHandedOnUnlessAGameRuns() {
        launch();
        page.bindDevice("A1B2C3D4E5F6", "y");
        idle();
        Intent bind = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(DataServices.ACTION_BIND_CHANGED, bind.getAction());
        assertEquals("A1B2C3D4E5F6", bind.getStringExtra("id"));
        assertEquals("y", bind.getStringExtra("bind"));

        DataServices.CONNECTION_STATUS = 4;
        // While CONNECTION_STATUS is 4, the bind is not handed on. The page instead gets the
        // gaming message, with single quotes escaped for the JavaScript string.
        page.bindDevice("A1B2C3D4E5F6", "n");
        idle();
        assertEquals(1, broadcasts().size());
        assertEquals("showToast('" + app.getString(R.string.message_stage_gaming).replace("'", "\\'") + "')", pageCalls().get(0));
    }

    @Test
    public void groupChangeIsStoredOnlyWhenItDiffers() {
        launch();
        DataServices.groupID = 1;
        // Choosing the current group sends nothing.
        page.groupChange("1");
        idle();
        assertTrue(broadcasts().isEmpty());
        page.groupChange("2");
        idle();
        // A different group is stored under groupID in the default shared preferences, and then
        // the broadcast announces it.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("groupID", 0));
        assertEquals(DataServices.ACTION_GROUP_CHANGED, broadcasts().get(0));
        try {
            // The group id is parsed as an integer, so a non-number throws NumberFormatException
            // to the caller.
            page.groupChange("two");
            fail("a group that is no number");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void settingsShowVersionAndPortAndANewPortIsStored() {
        launch();
        page.showSettings();
        idle();
        assertEquals("showSettings({\"version\":\"1.0\",\"port\":4200,\"show\":true})", pageCalls().get(0));
        // Neither the current port 4200 nor unparsable JSON leads to a broadcast.
        page.saveSetting("{\"port\":4200}");
        page.saveSetting("{port");
        idle();
        assertTrue(broadcasts().isEmpty());
        page.saveSetting("{\"port\":4300}");
        idle();
        // A new port is stored under socketIOPort and announced with ACTION_SERVER_PORT_CHANGED.
        assertEquals(4300, PreferenceManager.getDefaultSharedPreferences(app).getInt("socketIOPort", 0));
        assertEquals(DataServices.ACTION_SERVER_PORT_CHANGED, broadcasts().get(0));
    }

    @Test
    public void serviceBroadcastsReachThePage() {
        launch();
        broadcast(DataServices.ACTION_SYNC_START);
        broadcast(DataServices.ACTION_SYNC_DONE);
        broadcast(DataServices.ACTION_SHOW_TOAST, "message", "No dongle found");
        // As text, this message is C:\'x' followed by a newline and next.
        broadcast(DataServices.ACTION_SHOW_TOAST, "message", "C:\\'x'\nnext");
        idle();
        // SYNC_DONE gives two calls, refreshUI then showLoading false. In toasts a backslash is
        // doubled, a single quote gets a backslash and a newline becomes \n, so the second toast
        // reads showToast('C:\\\'x\'\nnext').
        assertEquals(List.of("showLoading({\"show\":true})", "refreshUI({})", "showLoading({\"show\":false})",
                "showToast('No dongle found')", "showToast('C:\\\\\\'x\\'\\nnext')"), pageCalls());
    }
}
