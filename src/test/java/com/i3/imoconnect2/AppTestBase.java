/*
 * Gives each Robolectric test fresh static service state and a simulated dongle holding three
 * cubes, plus helpers that drive the app. Tests call startService or startPolling and wait with
 * await, which runs the looper in real time. After each test, stopAll unplugs the dongle and stops
 * the socket server.
 */
package com.i3.imoconnect2;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.i3.imoconnect2.data.USBPort;
import com.i3.imoconnect2.host.AppStart;
import com.i3.imoconnect2.host.Dongle;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's static state reset, a dongle with three cubes at hand, the service started on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected Dongle dongle;
    protected DataServices service;

    @Before
    public void resetApp() {
        ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        // DataServices and USBPort keep their state in static fields, which outlive a test in the
        // same JVM, so each is put back to its empty value here.
        DataServices.groupID = -1;
        DataServices.jsonDongle = null;
        DataServices.jsonMDMData = null;
        DataServices.jsonMDMIndex = new JSONObject();
        DataServices.jsonMDMGroup = new JSONObject();
        DataServices.CONNECTION_STATUS = 0;
        USBPort.DEVICE_COUNT = 0;
        dongle = Dongle.withCubes(app, "/dev/bus/usb/001/002");
    }

    @After
    public void stopAll() {
        dongle.unplug();
        // A test that never started the service, or whose server was never created, has nothing to
        // stop.
        if (service == null || service.server == null) return;
        // the server starts on a thread of its own: stopped once it has
        await("server stopped", 5000, () -> {
            try {
                service.server.stop();
                return true;
            } catch (NullPointerException notStarted) {
                return false;
            }
        });
    }

    protected DataServices startService() {
        service = Robolectric.buildService(DataServices.class).create().startCommand(0, 1).get();
        return service;
    }

    /** Runs the app in real time until the condition holds, failing after ms. */
    protected static void await(String what, long ms, BooleanSupplier condition) {
        // The deadline is in nanoseconds, so 5000 ms adds 5,000,000,000 ns to now. The condition
        // is checked before each 20 ms looper run, so a condition already true returns at once.
        long end = System.nanoTime() + ms * 1000000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            AppStart.runLooper(20);
        }
    }

    protected static boolean listening(int port) {
        // A successful TCP connect to the loopback port means a server is listening there; a
        // refused connect is an IOException.
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException refused) {
            return false;
        }
    }

    protected void broadcast(String action, String... extras) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Extras come as key, value pairs: ("id", F7, "bind", "y") sets id and bind.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
    }

    /** Polling on, with the cubes bound at indexes 1 and up. */
    protected void startPolling(String... macs) throws Exception {
        JSONObject group = new JSONObject();
        // Each MAC is bound at index i + 1, so the first argument lands on index 1.
        for (int i = 0; i < macs.length; i++) {
            group.put(macs[i], new JSONObject().put("mac", macs[i]).put("bind", "y").put("index", i + 1));
        }
        com.i3.utils.Utils.saveJSONConfig(app, "group_0.json", group);
        dongle.plugIn(true);
        startService();
        // Polling counts as started once the dongle has received the frame this waits on, every
        // bound cube has an index entry, and a poll has given index 1 an orientation.
        await("polling", 15000, () -> dongle.received.contains("50030152") && DataServices.jsonMDMIndex.length() == macs.length
                && DataServices.jsonMDMIndex.optJSONObject("1") != null && DataServices.jsonMDMIndex.optJSONObject("1").has("ori"));
    }
}
