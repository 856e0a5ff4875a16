/*
 * Checks the socket.io server that DataServices runs by connecting real socket.io clients to it.
 * connect records each listed event a client receives as "name payload", next waits for and takes
 * the first such entry, and closeClients closes every client after a test. Most tests reach
 * polling first with startPolling, so there are bound cubes to report.
 */
package com.i3.imoconnect2;

import static com.i3.imoconnect2.DataServicesTest.F6;
import static com.i3.imoconnect2.DataServicesTest.F7;
import static com.i3.imoconnect2.DataServicesTest.sixTimes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.i3.imoconnect2.host.AppStart;
import com.i3.utils.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class SocketApiTest extends AppTestBase {
    /**
     * Only these server events are listened for; anything else a client receives is not recorded.
     */
    static final String[] EVENTS = {"game_start_info", "results packet", "deviceInfo", "devices", "gesture packet", "AnswersAndColors packet"};
    final List<Socket> sockets = new ArrayList<>();

    /** A web app client: every event it gets is kept, with its payload, as "name payload". */
    Socket connect(int port, List<String> events) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each client its own connection, so two clients in one test are counted
        // apart; with reconnection off, a closed client does not come back.
        options.forceNew = true;
        options.reconnection = false;
        Socket socket = IO.socket("http://127.0.0.1:" + port, options);
        for (String event : EVENTS) {
            // Only the first argument of each event is kept.
            socket.on(event, args -> events.add(event + " " + args[0]));
        }
        sockets.add(socket);
        socket.connect();
        await("connected", 5000, socket::connected);
        return socket;
    }

    static String next(List<String> events, String event) {
        // 5,000,000,000 ns is a five-second deadline.
        long end = System.nanoTime() + 5000000000L;
        while (System.nanoTime() < end) {
            // It scans a copy because the client's callbacks add to the list while entries are
            // removed here. The first match is taken, so repeated calls consume events in arrival
            // order.
            for (String received : new ArrayList<>(events)) {
                if (received.startsWith(event + " ")) {
                    events.remove(received);
                    return received.substring(event.length() + 1);
                }
            }
            AppStart.runLooper(20);
        }
        fail("no " + event);
        return null;
    }

    @After
    public void closeClients() {
        for (Socket socket : sockets) socket.close();
    }

    @Test
    public void connectGetsPlayersAndForceAccGetsBoundDevices() throws Exception {
        startPolling(F6);
        List<String> events = new ArrayList<>();
        Socket socket = connect(4200, events);
        // A new client gets game_start_info with the count of bound cubes, one here.
        assertEquals(1, new JSONObject(next(events, "game_start_info")).getInt("players"));

        socket.emit("forceAcc", "{}");
        // forceAcc answers with the bound indexes, then deviceInfo for each. The index entry's
        // rssi of 40 is reported as the string "-40", and colour 5 is index 1's red.
        assertEquals("[1]", next(events, "results packet"));
        JSONObject device = new JSONArray(next(events, "deviceInfo")).getJSONObject(0);
        assertEquals(1, device.getInt("index"));
        assertEquals("1", device.getString("connection"));
        assertEquals("-40", device.getString("rssi"));
        assertEquals("v2.3", device.getString("version"));
        assertEquals(90, device.getInt("battery"));
        assertEquals("#FF0000", device.getJSONArray("colors").getString(5));
        // The asking client is then kept in accClients.
        assertEquals(1, service.accClients.size());

        socket.emit("devices", "{}");
        assertEquals("[1]", next(events, "results packet"));
    }

    @Test
    public void readersGetStreamAndShakesOthersDont() throws Exception {
        startPolling(F6);
        List<String> reader = new ArrayList<>();
        List<String> other = new ArrayList<>();
        Socket readerSocket = connect(4200, reader);
        Socket otherSocket = connect(4200, other);

        // Starting to read moves CONNECTION_STATUS to 4, and only the reading client then gets
        // devices and gesture packets.
        readerSocket.emit("startAccReading", "");
        await("state 4", 3000, () -> DataServices.CONNECTION_STATUS == 4);
        assertEquals(1, new JSONArray(next(reader, "devices")).getJSONObject(0).getInt("orientation"));
        dongle.cube(F6).shake();
        JSONObject gesture = new JSONObject(next(reader, "gesture packet"));
        assertEquals("SH", gesture.getString("gesture"));
        // The cube at index 1 is reported as iMoNumber 0.
        assertEquals(0, gesture.getInt("iMoNumber"));

        // A client that never started reading cannot stop it: the status stays 4.
        otherSocket.emit("stopAccReading", "");
        AppStart.runLooper(500);
        assertEquals(4, DataServices.CONNECTION_STATUS);
        assertFalse(String.join(",", other), other.stream().anyMatch(event -> event.startsWith("devices") || event.startsWith("gesture")));

        // The reader's own stop moves the status to 3.
        readerSocket.emit("stopAccReading", "");
        await("state 3", 3000, () -> DataServices.CONNECTION_STATUS == 3);
    }

    @Test
    public void showColorsListsColoursAndSendsIdentityColoursAgain() throws Exception {
        startPolling(F6, F7);
        List<String> events = new ArrayList<>();
        Socket socket = connect(4200, events);
        dongle.colors.clear();
        socket.emit("showColors", "2");
        // showColors lists every bound index with its 18 colour bytes in hex, red for index 1 and
        // green for index 2. It sends colours again only to the index asked for, and 300 ms more
        // shows index 1 was not recoloured.
        assertEquals("[[1,\"FF0000FF0000FF0000FF0000FF0000FF0000\"],[2,\"00FF0000FF0000FF0000FF0000FF0000FF00\"]]",
                next(events, "AnswersAndColors packet"));
        await("index 2 coloured", 3000, () -> dongle.colors.containsKey(2));
        AppStart.runLooper(300);
        assertFalse(dongle.colors.containsKey(1));

        // The argument "all" sends colours to every bound index.
        socket.emit("showColors", "all");
        next(events, "AnswersAndColors packet");
        await("all coloured", 3000, () -> dongle.colors.containsKey(1));
    }

    @Test
    public void showColorsBeforeTheFirstPollHasNoOrientation() throws Exception {
        Utils.saveJSONConfig(app, "group_0.json", new JSONObject().put(F6, new JSONObject().put("mac", F6).put("bind", "y").put("index", 1)));
        startService();
        await("server on 4200", 5000, () -> listening(4200));
        List<String> events = new ArrayList<>();
        connect(4200, events).emit("showColors", "1");
        // With no dongle plugged in, no poll has run, so the pair for index 1 comes back as -1 and
        // an empty text.
        assertEquals("[[-1,\"\"]]", next(events, "AnswersAndColors packet"));
    }

    @Test
    public void answerLightsVerdictsWhileReadingAndUnparsableTurnsItOff() throws Exception {
        startPolling(F6, F7);
        Socket socket = connect(4200, new ArrayList<>());
        socket.emit("startAccReading", "");
        // While reading, answer "1" paints green each cube whose face is 1 and red the others: F6
        // shows face 1, and F7 does not yet.
        socket.emit("answer", "1");
        await("verdicts", 5000, () -> dongle.colors.containsKey(1) && dongle.colors.containsKey(2)
                && dongle.colors.get(1)[1] == (byte) 0xFF && dongle.colors.get(2)[0] == (byte) 0xFF);
        assertArrayEquals(sixTimes(0, 0xFF, 0), dongle.colors.get(1));
        assertArrayEquals(sixTimes(0xFF, 0, 0), dongle.colors.get(2));
        dongle.cube(F7).face = 1;
        // Turning F7 to face 1 repaints it green without a new answer.
        await("turned right", 5000, () -> dongle.colors.get(2)[1] == (byte) 0xFF);

        // An unparsable answer turns the lighting off: after F7 turns to face 3, its colours stay
        // the green set before.
        socket.emit("answer", "x");
        AppStart.runLooper(500);
        dongle.cube(F7).face = 3;
        AppStart.runLooper(1500);
        assertArrayEquals(sixTimes(0, 0xFF, 0), dongle.colors.get(2));
    }

    @Test
    public void disconnectDropsTheClient() throws Exception {
        startPolling(F6);
        Socket socket = connect(4200, new ArrayList<>());
        socket.emit("forceAcc", "{}");
        socket.emit("startAccReading", "");
        // forceAcc puts the client in accClients and startAccReading puts it in clients;
        // disconnecting removes it from both.
        await("listed", 3000, () -> service.accClients.size() == 1 && service.clients.size() == 1);
        socket.disconnect();
        await("dropped", 5000, () -> service.accClients.isEmpty() && service.clients.isEmpty());
    }

    @Test
    public void newPortRestartsTheServerThere() throws Exception {
        startPolling(F6);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("socketIOPort", 4300).commit();
        broadcast(DataServices.ACTION_SERVER_PORT_CHANGED);
        // The port is read from socketIOPort in the default shared preferences; the server moves
        // there and 4200 stops listening.
        await("server on 4300", 20000, () -> listening(4300));
        assertFalse(listening(4200));
        List<String> events = new ArrayList<>();
        connect(4300, events);
        next(events, "game_start_info");
    }
}
