/*
 * The start: runs the app in Robolectric, its host on these machines, the way the system would.
 * The dongle stand-in is plugged in (permission given) and MainActivity launched as on a first
 * install: what it asks for (a system request, or its alert when a rationale is due) is printed,
 * POST_NOTIFICATIONS granted as a user tapping Allow would, the activity paused and resumed as the
 * closing system dialog does, and the DataServices it then asked for created, started and listed
 * as running. The main looper runs in step with real time until the process is stopped, so that
 * the Socket.IO server answers clients on 127.0.0.1. Robolectric's WebView runs no JavaScript, so
 * this stands in for the page's script: each line read from standard input is a page call on
 * "parentActivity" ("bindDevice A1B2C3D4E5F6 y"), and what it returns is printed, or a line for
 * the devices: "cube <mac> face <1-6>|shake|tap <1-3>|move|steps <n>|reboot", "unplug", "plugin".
 * The app's log, with each "javascript:" call the app makes, goes to standard output, and so does
 * each outside link.
 * -DsocketIOPort=<port> stores that port as the app's setting first.
 */
package com.i3.imoconnect2.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.i3.imoconnect2.DataServices;
import com.i3.imoconnect2.MainActivity;
import com.i3.imoconnect2.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppStart.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Runs the main looper for ms of real time, its clock kept in step. A step moves the clock
     * 20 ms at most, so that a stall of this thread fires no timeout early.
     */
    public static void runLooper(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        long end = last + ms * 1000000L;
        while (last < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            looper.idleFor(Duration.ofNanos(Math.min(now - last, 20000000L)));
            last = now;
        }
    }

    /** The service MainActivity asked for, created, started and listed as running. */
    public static DataServices startService(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        DataServices service = Robolectric.buildService(DataServices.class, intent).create().startCommand(0, 1).get();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DataServices.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        return service;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String port = System.getProperty("socketIOPort", "");
        if (!port.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("socketIOPort", Integer.parseInt(port)).commit();
        }
        Dongle dongle = Dongle.withCubes(app, "/dev/bus/usb/001/002");
        dongle.plugIn(true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        controller.start().resume().visible();
        TextView alert = activity.findViewById(R.id.dialog_content);
        if (shadowOf(activity).getLastRequestedPermission() == null && alert != null) {
            System.out.println("the app shows: " + alert.getText());
            activity.findViewById(R.id.dialog_button_accept).performClick();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("the app asks the system for: " + String.join(", ", request.requestedPermissions));
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        startService(app);
        Object page = shadowOf(webView).getJavascriptInterface("parentActivity");
        System.out.println("Socket.IO server: http://127.0.0.1:"
                + PreferenceManager.getDefaultSharedPreferences(app).getInt("socketIOPort", DataServices.DEFAULT_SERVER_PORT));
        System.out.println("Page calls, one a line: getDevices, scan, bindDevice <mac> y|n, groupChange <n>, "
                + "showSettings, saveSetting {\"port\":<n>}, connectDongle, showShowTo, toast <text>; "
                + "devices: cube <mac> face <1-6>|shake|tap <1-3>|move|steps <n>|reboot, unplug, plugin");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
        });
        input.setDaemon(true);
        input.start();

        while (true) {
            runLooper(20);
            for (String line; (line = lines.poll()) != null; ) {
                if (!line.isEmpty() && !device(dongle, line)) call(page, line);
            }
            // Robolectric hands the newest first
            List<Intent> links = new ArrayList<>();
            for (Intent link; (link = shadowOf(app).getNextStartedActivity()) != null; ) links.add(0, link);
            for (Intent link : links) System.out.println("outside link: " + link.getData());
        }
    }

    /** Carries out a line for the dongle or a cube; false when it is a page call. */
    private static boolean device(Dongle dongle, String line) {
        String[] parts = line.split("\\s+");
        if (line.equals("unplug")) {
            dongle.unplug();
        } else if (line.equals("plugin")) {
            dongle.plugIn(true);
        } else if (!parts[0].equals("cube")) {
            return false;
        } else if (parts.length < 3 || parts.length > 4) {
            System.out.println("can't read: " + line);
            return true;
        } else {
            Dongle.Cube cube = dongle.cube(parts[1].toUpperCase());
            if (cube == null) {
                System.out.println("the dongle has no cube " + parts[1]);
                return true;
            }
            String action = parts.length == 3 ? parts[2] : parts[2] + " <n>";
            int n = parts.length == 4 && parts[3].matches("\\d{1,5}") ? Integer.parseInt(parts[3]) : -1;
            if (action.equals("shake")) cube.shake();
            else if (action.equals("move")) cube.move();
            else if (action.equals("reboot")) cube.reboot();
            else if (action.equals("face <n>") && n >= 1 && n <= 6) cube.face = n;
            else if (action.equals("tap <n>") && n >= 1 && n <= 3) cube.tap(n);
            else if (action.equals("steps <n>") && n >= 0 && n <= 0xFFFF) cube.steps = n;
            else {
                System.out.println("can't read: " + line);
                return true;
            }
        }
        System.out.println("done: " + line);
        return true;
    }

    private static void call(Object page, String line) {
        String name = line.split("\\s+", 2)[0];
        for (Method method : page.getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            int count = method.getParameterCount();
            String[] parts = line.split("\\s+", count + 1);
            if (parts.length != count + 1) break;
            try {
                Object[] args = new Object[count];
                System.arraycopy(parts, 1, args, 0, count);
                Object result = method.invoke(page, args);
                System.out.println("page call " + name + (result == null ? " done" : " returned: " + result));
            } catch (Exception ex) {
                System.out.println("page call " + name + " failed: " + (ex.getCause() != null ? ex.getCause() : ex));
            }
            return;
        }
        System.out.println("unknown page call: " + line);
    }
}
