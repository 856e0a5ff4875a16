/*
 * Drives DataServices through the simulated dongle and checks what it sends and what it keeps in
 * its static JSON state. Each test seeds group or mdmGroup files as needed, plugs in the dongle
 * and starts the service. It then waits on frames in dongle.received, on pairings and colours the
 * dongle recorded, or on entries of jsonMDMIndex and jsonMDMData. Some tests mute the dongle and
 * inject hand-built frames to feed the service chosen replies.
 */
package com.i3.imoconnect2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.preference.PreferenceManager;

import com.i3.imoconnect2.host.AppStart;
import com.i3.imoconnect2.host.Dongle;
import com.i3.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class DataServicesTest extends AppTestBase {
    /**
     * The addresses of the dongle's three simulated cubes, as looked up with dongle.cube.
     */
    static final String F6 = "A1B2C3D4E5F6", F7 = "A1B2C3D4E5F7", F8 = "A1B2C3D4E5F8";

    /**
     * Six RGB triples of one colour in 18 bytes: sixTimes(0xFF, 0, 0) is FF 00 00 six times, the
     * form the colour assertions compare against.
     */
    static byte[] sixTimes(int r, int g, int b) {
        byte[] rgb = new byte[18];
        for (int i = 0; i < 18; i += 3) {
            rgb[i] = (byte) r;
            rgb[i + 1] = (byte) g;
            rgb[i + 2] = (byte) b;
        }
        return rgb;
    }

    JSONObject cube(int index) {
        // Index entries are keyed by the index as a string; an unbound index gives null.
        return DataServices.jsonMDMIndex.optJSONObject(String.valueOf(index));
    }

    @Test
    public void startShowsNotificationReadsGroupFilesServesAndConnects() throws Exception {
        // F6 is bound at index 3 rather than 1, so cube(3) shows the index is taken from the file.
        Utils.saveJSONConfig(app, "group_0.json", new JSONObject().put(F6, new JSONObject().put("mac", F6).put("bind", "y").put("index", 3)));
        Utils.saveJSONConfig(app, "mdmGroup.json", new JSONObject().put(F6, 0));
        dongle.plugIn(true);
        startService();

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("com.i3.imoconnect2"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(F6, cube(3).getString("mac"));
        assertEquals(0, DataServices.jsonMDMGroup.getInt(F6));
        await("server on 4200", 5000, () -> listening(4200));
        await("INIT", 5000, () -> dongle.received.contains("500050"));
    }

    @Test
    public void connectorInitScansUnpairsOncePairsAndPolls() throws Exception {
        startPolling(F6);

        assertEquals("v1.12", DataServices.jsonDongle.getString("version"));
        assertEquals(3, DataServices.jsonMDMData.length());
        assertEquals(60, DataServices.jsonMDMData.getJSONObject(F8).getInt("rssi"));
        await("new cubes saved to the group", 3000, () -> Utils.readJSONConfig(app, "mdmGroup.json").optInt(F7, -1) == 0);
        // Counting the frame in everything received shows the unpair-all frame went out exactly
        // once.
        assertEquals(1, Collections.frequency(dongle.received, "5006FFA9"));
        assertEquals(F6, dongle.paired.get(1));
        assertArrayEquals(sixTimes(0xFF, 0, 0), dongle.colors.get(1));
        assertEquals("v2.3", cube(1).getString("version"));
        assertEquals(1, cube(1).getInt("ori"));
        assertEquals(90, cube(1).getInt("bat"));
        assertEquals(40, cube(1).getInt("rssi"));
    }

    @Test
    public void scanReplyOfWholeRecordsStillGoesOn() throws Exception {
        // While muted, the test answers INIT and SCAN itself with injected frames.
        dongle.mute = true;
        dongle.plugIn(true);
        startService();
        await("INIT", 3000, () -> dongle.received.contains("500050"));
        dongle.inject(Dongle.frame(0x80, 1, 12));
        await("SCAN", 5000, () -> dongle.received.contains("50010051"));
        // The injected scan record carries F6's six address bytes and 40; unmuting afterwards lets
        // the rest of the sequence run on its own.
        dongle.inject(Dongle.frame(0x81, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6, 40));
        dongle.mute = false;
        await("unpaired all", 5000, () -> dongle.received.contains("5006FFA9"));
        assertTrue(DataServices.jsonMDMData.has(F6));
    }

    @Test
    public void eachIndexHasColoursOfItsOwn() throws Exception {
        Utils.saveJSONConfig(app, "group_0.json", new JSONObject().put(F6, new JSONObject().put("mac", F6).put("bind", "y").put("index", 18)));
        dongle.plugIn(true);
        startService();
        await("coloured", 15000, () -> dongle.colors.containsKey(18));
        byte[] yellowThenCyan = sixTimes(0xFF, 0xFF, 0);
        // From byte 9 the last three triples turn cyan: the loop at 9, 12 and 15 clears red, and
        // the loop at 11, 14 and 17 sets blue. This gives FF FF 00 three times, then 00 FF FF
        // three times.
        for (int i = 9; i < 18; i += 3) yellowThenCyan[i] = 0;
        for (int i = 11; i < 18; i += 3) yellowThenCyan[i] = (byte) 0xFF;
        assertArrayEquals(yellowThenCyan, dongle.colors.get(18));
    }

    @Test
    public void destroyedServiceLetsGoOfServerReceiverAndDongle() throws Exception {
        startPolling(F6);
        service.onDestroy();
        await("server closed", 5000, () -> !listening(4200));
        dongle.received.clear();
        broadcast(DataServices.ACTION_SYNC);
        // Two seconds of looper time give any receiver still registered the chance to send a
        // frame; none may arrive.
        AppStart.runLooper(2000);
        assertTrue(dongle.received.toString(), dongle.received.isEmpty());
    }

    @Test
    public void pollingCountsEventsOnceAndStepsUnsigned() throws Exception {
        startPolling(F6);
        Dongle.Cube cube = dongle.cube(F6);
        // 0x0190 is 400, and its low byte 0x90 would be negative as a signed byte, so an sc of 400
        // shows both bytes are read unsigned.
        cube.steps = 0x0190;
        cube.shake();
        await("shake", 3000, () -> cube(1).optInt("shake") == 1);
        await("steps", 3000, () -> cube(1).optInt("sc") == 400);
        // A shake reads 1 on one poll and must fall back to 0 on a later one, so a single event is
        // not counted twice.
        await("shake counted once", 3000, () -> cube(1).optInt("shake") == 0);
        cube.tap(2);
        await("tap", 3000, () -> cube(1).optInt("tap") == 2);
        await("tap counted once", 3000, () -> cube(1).optInt("tap") == 0);
        cube.move();
        await("significant motion", 3000, () -> cube(1).optInt("sigMotion") == 1);
        cube.face = 5;
        await("turned", 3000, () -> cube(1).optInt("ori") == 5);
    }

    @Test
    public void rebootedCubeGetsItsColoursAgain() throws Exception {
        startPolling(F6);
        dongle.colors.clear();
        dongle.cube(F6).reboot();
        await("colours again", 5000, () -> dongle.colors.containsKey(1));
    }

    @Test
    public void recordForAnUnboundIndexIsSkipped() throws Exception {
        startPolling(F6);
        dongle.mute = true;
        // Two polling records share one packet: one for index 9, which no file binds, and one for
        // index 1 carrying 6 and 33, read back below as ori and bat.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(Dongle.frame(0x83, 9, 2, 0, 0, 0, 50, 25, 0, 0, 40));
        packet.write(Dongle.frame(0x83, 1, 6, 0, 0, 0, 33, 25, 0, 0, 40));
        dongle.inject(packet.toByteArray());
        await("the bound record read", 3000, () -> cube(1).optInt("bat") == 33);
        assertEquals(6, cube(1).getInt("ori"));
        assertFalse(DataServices.jsonMDMIndex.has("9"));
    }

    @Test
    public void lostDongleIsRetriedAndComesBack() throws Exception {
        startPolling(F6);
        dongle.unplug();
        // Losing the dongle must reset the connection status to 0 and drop jsonDongle.
        await("lost", 3000, () -> DataServices.CONNECTION_STATUS == 0 && DataServices.jsonDongle == null);
        dongle.received.clear();
        dongle.plugIn(true);
        // The long wait leaves room for the service to retry until the replugged dongle is paired
        // and polled again.
        await("paired and polling again", 20000, () -> F6.equals(dongle.paired.get(1)) && dongle.received.contains("50030152"));
    }

    @Test
    public void wrongInitReplyIsADongleError() throws Exception {
        dongle.mute = true;
        dongle.plugIn(true);
        startService();
        await("INIT", 3000, () -> dongle.received.contains("500050"));
        // A 0x8F frame in place of the INIT reply must leave an error in jsonDongle and the status
        // at 0.
        dongle.inject(Dongle.frame(0x8F));
        await("error", 3000, () -> DataServices.jsonDongle != null && DataServices.jsonDongle.has("error"));
        assertEquals(0, DataServices.CONNECTION_STATUS);
    }

    @Test
    public void bindTakesLowestFreeIndexAndUnbindPaintsGroupColoursAndFreesIt() throws Exception {
        dongle.plugIn(true);
        startService();
        // With no group file nothing is bound, so the scan frame is seen twice, before and after
        // unpairing all, before any bind change is sent.
        await("unpaired all and scanned again", 10000, () -> Collections.frequency(dongle.received, "50010051") == 2);
        broadcast(DataServices.ACTION_BIND_CHANGED, "id", F7, "bind", "y");
        broadcast(DataServices.ACTION_BIND_CHANGED, "id", F8, "bind", "y");
        // F7 and F8 take indexes 1 and 2 in the order they were bound, and index 2 is painted
        // green.
        await("paired", 10000, () -> F7.equals(dongle.paired.get(1)) && F8.equals(dongle.paired.get(2)) && dongle.colors.size() == 2);
        assertArrayEquals(sixTimes(0, 0xFF, 0), dongle.colors.get(2));
        assertEquals(2, Utils.readJSONConfig(app, "group_0.json").getJSONObject(F8).getInt("index"));

        broadcast(DataServices.ACTION_BIND_CHANGED, "id", F7, "bind", "n");
        await("unpaired", 10000, () -> !dongle.paired.containsKey(1));
        byte[] groupColours = sixTimes(0xFF, 0, 0);
        // Offsets 3, 9 and 15 start the 2nd, 4th and 6th triples, so the unbound cube shows red
        // and black alternately.
        for (int i = 3; i < 18; i += 6) groupColours[i] = 0;
        assertArrayEquals(groupColours, dongle.colors.get(1));
        assertFalse(DataServices.jsonMDMIndex.has("1"));
        assertEquals("n", Utils.readJSONConfig(app, "group_0.json").getJSONObject(F7).getString("bind"));

        broadcast(DataServices.ACTION_BIND_CHANGED, "id", F6, "bind", "y");
        // The unbind freed index 1, so F6 takes 1 rather than 3.
        await("lowest free index", 10000, () -> F6.equals(dongle.paired.get(1)));
    }

    @Test
    public void groupChangeLoadsThatGroupSkipsOthersAndRepairs() throws Exception {
        dongle.cubes.remove(dongle.cube(F7));
        dongle.cubes.remove(dongle.cube(F8));
        Utils.saveJSONConfig(app, "group_2.json", new JSONObject()
                .put(F7, new JSONObject().put("mac", F7).put("bind", "y").put("index", 1))
                .put(F8, new JSONObject().put("mac", F8).put("bind", "y").put("index", 2)));
        // mdmGroup.json puts F7 in group 2 and F8 in group 1. After the switch to group 2, F7 is
        // paired at index 1, and the last assertion expects F8 absent from jsonMDMData even though
        // group_2.json binds it.
        Utils.saveJSONConfig(app, "mdmGroup.json", new JSONObject().put(F7, 2).put(F8, 1));
        startPolling(F6);

        // The broadcast carries no extras, so the new id must already be stored under groupID in
        // the default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("groupID", 2).commit();
        broadcast(DataServices.ACTION_GROUP_CHANGED);
        await("group 2 paired", 10000, () -> DataServices.groupID == 2 && F7.equals(dongle.paired.get(1)));
        assertTrue(dongle.received.contains("50010253"));
        assertFalse(DataServices.jsonMDMData.has(F8));
    }

    @Test
    public void syncRescansAndDropsUnboundCubesOutOfRange() throws Exception {
        startPolling(F6);
        // With every simulated cube gone, the new scan finds none. The scan count is taken first
        // so the await sees a new scan, not an earlier one.
        dongle.cubes.clear();
        int scans = Collections.frequency(dongle.received, "50010051");
        broadcast(DataServices.ACTION_SYNC);
        // F7 was never bound and drops out, while F6, bound at index 1, stays.
        await("scanned again", 5000, () -> Collections.frequency(dongle.received, "50010051") > scans
                && !DataServices.jsonMDMData.has(F7));
        assertTrue(DataServices.jsonMDMData.has(F6));
    }
}
