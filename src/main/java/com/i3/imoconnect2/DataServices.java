/*
 * Runs a foreground Android service that drives a USB dongle through USBPort and serves device
 * data to Socket.IO clients on this device. A pass of runnableConnector on the main-thread Handler
 * always sends STOP POLLING first and then acts on CONNECTION_STATUS. In state 0 it sends INIT;
 * later passes send the queued jsonWaiting commands, then either SCAN in state 2 or, after the
 * group save, UNPAIR ALL and pairing, POLLING in states 3 and 4. Device records are JSONObjects
 * shared between jsonMDMData (by MAC) and jsonMDMIndex (by index 1 to 64): loadGroup fills them
 * from group_N.json, SCAN and POLLING replies update them, and the bindDevice methods queue PAIR,
 * SET_INDEX_COLOR and UNPAIR packets. Socket.IO events read those maps and register clients,
 * runnableDataChanged and deviceBindChanged push results to them, and in-package broadcasts
 * trigger rescans, server restarts, bind changes and group reloads.
 */
package com.i3.imoconnect2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.i3.imoconnect2.data.ClassMDM;
import com.i3.imoconnect2.data.IOPort;
import com.i3.imoconnect2.data.USBPort;
import com.i3.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataServices extends Service {
    /**
     * Intent actions of this service. The receiver registered in onStartCommand handles SYNC,
     * SERVER_PORT_CHANGED, BIND_CHANGED and GROUP_CHANGED. SYNC_START, SYNC_DONE and SHOW_TOAST go
     * out through sendBroadcast, limited to this package.
     */
    public static String ACTION_SYNC = "com.i3.imoconnect2.sync";
    public static String ACTION_SYNC_START = "com.i3.imoconnect2.sync_start";
    public static String ACTION_SYNC_DONE = "com.i3.imoconnect2.sync_done";
    public static String ACTION_SHOW_TOAST = "com.i3.imoconnect2.show_toast";
    public static String ACTION_SERVER_PORT_CHANGED = "com.i3.imoconnect2.port_changed";
    public static String ACTION_BIND_CHANGED = "com.i3.imoconnect2.bind_changed";
    public static String ACTION_GROUP_CHANGED = "com.i3.imoconnect2.group_changed";
    protected static String TAG = DataServices.class.getSimpleName();
    protected static Logger LOG = LoggerFactory.getLogger(TAG);
    /**
     * Group whose devices are loaded. It starts at -1, so the first loadGroup reads the stored
     * "groupID" (default 0), finds a difference and loads. Being static, it keeps its value across
     * service restarts in the same process, where an unchanged stored group skips the reload. It
     * is also the third byte of SCAN and picks the GROUP_COLORS row on unbind.
     */
    public static int groupID = -1;
    /**
     * Socket.IO port used when the "socketIOPort" preference is not set.
     */
    public static int DEFAULT_SERVER_PORT = 4200;
    /**
     * Dongle state. It stays null until a pass in state 0 makes a fresh object. INIT adds
     * "version" or "error", bindDevice() sets "bind", and UNPAIR ALL sets "bind2". A null here
     * forces the next pass back to state 0, as does a disconnect seen by the USBPort callback.
     */
    public static JSONObject jsonDongle = null;
    /**
     * Device records keyed by MAC hex string. loadGroup puts in only bound records that have an
     * index. SCAN adds any newly seen MAC. A pass after the scan drops records that are neither
     * bound nor seen in the last scan.
     */
    public static JSONObject jsonMDMData = null;
    /**
     * The same record objects keyed by index as a decimal string, "1" to "64", so a field written
     * through either map is seen through both. Bind and unbind add and remove entries here, and
     * POLLING finds devices by the index byte of each record.
     */
    public static JSONObject jsonMDMIndex = new JSONObject();
    /**
     * MAC to group ID, read from mdmGroup.json, plus a "dirty" flag. A SCAN pass clears the flag,
     * and its reply sets it when a new MAC is assigned to the current group. A dirty map is saved
     * by the next pass after the scan.
     */
    public static JSONObject jsonMDMGroup = new JSONObject();
    /**
     * Link state that drives runnableConnector: 0 sends INIT, 2 sends SCAN, and 3 and 4 go on to
     * POLLING. State 4 is reached through startAccReading, and answer colours are sent only in 4.
     * stopAccReading sets 3 once no subscriber is left. The receiver also treats 1 as a state from
     * which ACTION_SYNC may rescan.
     */
    public static int CONNECTION_STATUS = 0;
    /**
     * Created in onStartCommand on the thread that runs it, which for a service is the main
     * thread. Every pass, broadcast and data push is posted here.
     */
    private Handler handler = null;
    Context mContext = null;
    /**
     * Replaced on each onStartCommand. Its constructor callback restarts the link when the port
     * reports that it is not connected.
     */
    USBPort usbPort = null;
    /**
     * Queue of dongle commands, each {action, data} with data as a hex string; PAIR entries also
     * carry mdmIndex and mdmMac. Socket.IO threads and the handler both add to it. A pass past
     * INIT sends every entry in order and then replaces the array, so commands queued while no
     * dongle answers wait until one does.
     */
    public JSONArray jsonWaiting = new JSONArray();
    /**
     * Colour rows parsed from ClassMDM, each holding indexes into ClassMDM.Table_COLORS. ID_COLORS
     * row index-1 gives a bound device's six colours, and GROUP_COLORS row groupID gives an
     * unbound device's. If parsing fails in onCreate, both stay null.
     */
    JSONArray ID_COLORS = null;
    JSONArray GROUP_COLORS = null;
    private String CHANNEL_ID = "com.i3.imoconnect2";

    SocketIOServer server = null;
    // Socket.IO threads add and remove clients while the handler walks them.
    Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();
    /**
     * Clients that sent forceAcc or devices; deviceBindChanged sends them deviceInfo. clients
     * holds those that sent startAccReading and receives the POLLING pushes. A disconnect removes
     * a session from both maps.
     */
    Map<String, SocketIOClient> accClients = new ConcurrentHashMap<>();

    /**
     * Binding is not offered; the service runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares the colour tables. From Android 8 it also puts the service in the foreground with
     * notification ID 1, on a channel of importance none; below Android 8 no notification is made.
     * The installed version name is then logged.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 加载 ID 颜色和组颜色
        try {
            // A parse failure is swallowed and leaves both tables null.
            ID_COLORS = new JSONArray(ClassMDM.ID_COLOR_INDEX);
            GROUP_COLORS = new JSONArray(ClassMDM.GROUP_COLOR_INDEX);
        } catch (JSONException e) {
        }
        mContext = getApplicationContext();
        logHelper(Log.INFO, "onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            // From Android 13 the start call also names the data-sync foreground type; earlier
            // versions use the two-argument call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        }
        // The version is only logged. A missing package entry logs an error and changes nothing
        // else.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            logHelper(Log.INFO, "Current Version:" + version);
        } catch (Exception ex) {
            logHelper(Log.ERROR, "GET package error");
        }
    }

    /**
     * Starts the Socket.IO server on the given port, stopping any running server first, so the
     * port-changed broadcast can call this again. Each listener below runs on the server's own
     * threads. The listeners read and write the shared JSON maps and jsonWaiting directly, and
     * post to handler for passes and pushes. A failure while building the server is only logged.
     */
    public void createServer(int port) {
        logHelper(Log.INFO, "SocketIOServer:" + port);
        if (server != null) {
            server.stop();
            server = null;
        }
        try {
            Configuration configuration = new Configuration();
            // Bound to loopback only, so only apps on this device can connect. Both WebSocket and
            // long-polling transports are accepted.
            configuration.setHostname("127.0.0.1");
            configuration.setPort(port);
            configuration.setTransports(Transport.WEBSOCKET, Transport.POLLING);
            // Frames and HTTP bodies are capped at 1 MiB, which is 1,048,576 bytes.
            configuration.setMaxFramePayloadLength(1024 * 1024);
            configuration.setMaxHttpContentLength(1024 * 1024);
            SocketConfig sc = new SocketConfig();
            // Address reuse lets a new server bind the port soon after the old one closed, as on a
            // restart at the same port.
            sc.setReuseAddress(true);
            configuration.setSocketConfig(sc);
            server = new SocketIOServer(configuration);

            // forceAcc and devices both register the sender for deviceInfo and answer with the
            // current results and device list. The payload must parse as a JSON object, or the
            // listener throws before forceAcc runs.
            server.addEventListener("forceAcc", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:forceAcc." + client.getSessionId().toString());
                    forceAcc(client, new JSONObject(data));
                }
            });

            // Same handling as forceAcc, under a second event name.
            server.addEventListener("devices", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:devices." + client.getSessionId().toString());
                    forceAcc(client, new JSONObject(data));
                }
            });

            // Subscribes the sender to live POLLING data; a session already present is not added
            // again. The state goes to 4, and a push is posted at once so the subscriber gets
            // current data without waiting for the next poll.
            server.addEventListener("startAccReading", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:startAccReading." + client.getSessionId().toString());
                    String uuid = client.getSessionId().toString();
                    if (uuid != null && !uuid.isEmpty() && clients.containsKey(uuid) == false) {
                        clients.put(uuid, client);
                    }
                    // State 4 is what lets setDeviceAnswer send answer colours.
                    CONNECTION_STATUS = 4;
                    handler.post(runnableDataChanged);
                }
            });

            // Unsubscribes the sender. The state drops to 3 only when no subscriber is left,
            // whatever it was before, and a push is still posted for any that remain.
            server.addEventListener("stopAccReading", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:stopAccReading." + client.getSessionId().toString());
                    String uuid = client.getSessionId().toString();
                    if (uuid != null && !uuid.isEmpty() && clients.containsKey(uuid) == true) {
                        clients.remove(uuid);
                    }
                    if (clients.size() <= 0) CONNECTION_STATUS = 3;
                    handler.post(runnableDataChanged);
                }
            });

            // Replies with each present device's orientation and colours, and queues
            // SET_INDEX_COLOR packets to show ID colours again. The payload is a device index; -1,
            // a null payload or a payload that is not a number means every device.
            server.addEventListener("showColors", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:showColors." + client.getSessionId().toString());
                    // A payload that fails to parse is ignored and leaves -1.
                    int device = -1;
                    if (data != null) {
                        try {
                            device = Integer.parseInt(data);
                        } catch (Exception ex) {
                        }
                    }
                    JSONArray jo = new JSONArray();
                    // Indexes run from 1 to 64. Each present device is listed as [ori, hex
                    // colours], where a colour "#AABBCC" adds "AABBCC"; a device not polled yet
                    // has ori -1.
                    for (int index = 1; index <= 64; index++) {
                        JSONArray jMDM = new JSONArray();
                        if (jsonMDMIndex.has(String.valueOf(index))) {
                            JSONObject jsonMDM = jsonMDMIndex.getJSONObject(String.valueOf(index));

                            jMDM.put(jsonMDM.optInt("ori", -1));
                            String colorString = "";
                            JSONArray jsonColors = new JSONArray();
                            if (jsonMDM.has("idColors")) {
                                jsonColors = jsonMDM.getJSONArray("idColors");
                            }
                            // Up to six stored idColors are joined without their leading "#":
                            // ["#FF0000", "#00FF00"] gives "FF000000FF00". A device with no
                            // idColors gets an empty string.
                            for (int colorIndex = 0; colorIndex < 6; colorIndex++) {
                                if (colorIndex < jsonColors.length()) {
                                    colorString += jsonColors.getString(colorIndex).substring(1);
                                }
                            }
                            jMDM.put(colorString);
                            jo.put(jMDM);
                            // Only the chosen device, or every device when device is -1, is
                            // recoloured. Its "colors" becomes its idColors array, while the
                            // packet's colours come from the ID_COLORS table row.
                            if (device == -1 || device == index) {
                                jsonMDM.put("colors", jsonColors);
                                // Uses row index-1 when the table has that many rows, else row 0.
                                // With 8 rows, index 3 uses row 2 and index 9 uses row 0.
                                JSONArray colors = ID_COLORS.getJSONArray(0);
                                if (index <= ID_COLORS.length()) {
                                    colors = ID_COLORS.getJSONArray(index - 1);
                                }
                                // SET_INDEX_COLOR layout: two fixed bytes, the device index, then
                                // six colours as red, green and blue bytes. That is 21 bytes,
                                // leaving the last of the 22 for USBPort.appendCRC. A Table_COLORS
                                // index that is out of range or unreadable leaves entry 0.
                                ByteBuffer bb = ByteBuffer.allocate(22);
                                bb.put((byte) 0x50);
                                bb.put((byte) 0x05);
                                bb.put((byte) index);
                                for (int j = 0; j < 6; j++) {
                                    String color = ClassMDM.Table_COLORS[0];
                                    if (j < colors.length()) {
                                        try {
                                            int colorIndex = colors.getInt(j);
                                            if (colorIndex < ClassMDM.Table_COLORS.length) {
                                                color = ClassMDM.Table_COLORS[colorIndex];
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                    // Each colour is "#RRGGBB": "#FF8000" yields 0xFF, 0x80, 0x00,
                                    // and the casts keep the low eight bits.
                                    bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                                    bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                                    bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));
                                }
                                USBPort.appendCRC(bb);
                                JSONObject jsonCommand = new JSONObject();
                                jsonCommand.put("action", "SET_INDEX_COLOR");
                                jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                                jsonWaiting.put(jsonCommand);
                            }
                        }
                    }
                    // The reply goes only to the asking client; the org.json text is parsed again
                    // with fastjson before sending.
                    client.sendEvent("AnswersAndColors packet", JSON.parse(jo.toString()));
                    // A pass is posted to send the queue now, except in state 2. The same test
                    // guards every method in this class that queues packets.
                    if (jsonWaiting.length() > 0 && CONNECTION_STATUS != 2) {
                        handler.post(runnableConnector);
                    }
                }
            });

            // Sets the expected orientation on every record that has both an index and a bind
            // field, bound or not. A payload that is missing or not a number sets 0. Removing
            // "correct" makes the next POLLING record of each device compare again and send a
            // fresh answer colour when the answer is above 0.
            server.addEventListener("answer", String.class, new DataListener<String>() {

                @Override
                public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {
                    logHelper(Log.INFO, "SocketIOServer:answer." + client.getSessionId().toString());
                    int answer = 0;
                    if (data != null) {
                        try {
                            answer = Integer.parseInt(data);
                        } catch (Exception ex) {
                        }
                    }
                    Iterator<String> keys = jsonMDMData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            JSONObject jsonMDM = jsonMDMData.getJSONObject(key);
                            if (jsonMDM.has("index") && jsonMDM.has("bind")) {
                                // Records added by SCAN have no index until bound, so they are
                                // left alone.
                                jsonMDM.put("anwser", answer);
                                jsonMDM.remove("correct");
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            });

            // Half a second after a client connects, the handler counts bound records and sends
            // that client game_start_info with {players: n}. An empty session ID gets no reply.
            server.addConnectListener(new ConnectListener() {
                @Override
                public void onConnect(SocketIOClient client) {
                    logHelper(Log.INFO, "SocketIOServer:onConnect." + client.getSessionId().toString());
                    try {
                        if (client.getSessionId().toString().isEmpty() == false) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int players = 0;
                                    Iterator<String> keys = jsonMDMData.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        try {
                                            JSONObject jsonMDM = jsonMDMData.getJSONObject(key);
                                            if (jsonMDM.has("index") && jsonMDM.has("bind") && (jsonMDM.getString("bind").equalsIgnoreCase("y"))) {
                                                players++;
                                            }
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("players", players);
                                        client.sendEvent("game_start_info", JSON.parse(jo.toString()));
                                    } catch (JSONException e) {
                                    }
                                }
                            }, 500);
                        }
                    } catch (Exception ex) {
                    }
                }
            });

            // Drops the session from both subscriber maps so later pushes skip it.
            server.addDisconnectListener(new DisconnectListener() {

                @Override
                public void onDisconnect(SocketIOClient client) {
                    String uuid = client.getSessionId().toString();
                    logHelper(Log.INFO, "SocketIOServer:onDisconnect." + client.getSessionId().toString());
                    if (uuid != null && !uuid.isEmpty()) {
                        if (accClients.containsKey(uuid)) {
                            accClients.remove(uuid);
                        }
                        if (clients.containsKey(uuid)) {
                            clients.remove(uuid);
                        }
                    }
                }
            });
            // server.start() is called on a new thread rather than the caller's, which may be the
            // main thread.
            Thread serverThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    logHelper(Log.INFO, "SocketIOServer:Thread Start");
                    server.start();
                    logHelper(Log.INFO, "SocketIOServer:Thread Finished");
                }
            };
            serverThread.start();
        } catch (Exception ex) {
            logHelper(Log.ERROR, "SocketIOServer:" + ex.toString());
        }
    }

    /**
     * Registers the client for deviceInfo and sends it two events. "results packet" is an array of
     * orientations for each present index, in order 1 to 64, with -1 for a device not yet polled.
     * "deviceInfo" has one object per bound record. A record whose fields fail to read aborts the
     * call with a RuntimeException.
     */
    private void forceAcc(SocketIOClient client, JSONObject data) {
        String uuid = client.getSessionId().toString();
        if (uuid != null && !uuid.isEmpty()) {
            // A session already registered keeps its entry.
            if (accClients.containsKey(uuid) == false) {
                accClients.put(uuid, client);
            }
            long tick = System.currentTimeMillis();
            int players = 0;
            JSONArray joDevices = new JSONArray();
            Iterator<String> keys = jsonMDMData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    JSONObject jsonMDM = jsonMDMData.getJSONObject(key);
                    if (jsonMDM.has("index") && jsonMDM.has("bind") && (jsonMDM.getString("bind").equalsIgnoreCase("y"))) {
                        JSONObject jMDM = new JSONObject();

                        int index = jsonMDM.getInt("index");
                        jMDM.put("index", index);
                        jMDM.put("connection", "0");
                        // A record counts as connected when its last SCAN, PAIR or POLLING tick is
                        // under 10 s old. A tick 4,000 ms old gives "1"; one 12,000 ms old gives
                        // "0".
                        if (jsonMDM.has("tick")) {
                            long deviceTick = jsonMDM.getLong("tick");
                            if (tick - deviceTick < 10000) {
                                jMDM.put("connection", "1");
                            }
                        }
                        if (jsonMDM.has("rssi")) {
                            // The stored RSSI gets a leading minus sign, so a stored 60 is sent as
                            // "-60".
                            jMDM.put("rssi", "-" + jsonMDM.getString("rssi"));
                        }
                        if (jsonMDM.has("version")) {
                            jMDM.put("version", jsonMDM.getString("version"));
                        }
                        JSONArray jsonColors = new JSONArray();
                        JSONArray jsonDColors = new JSONArray();
                        if (jsonMDM.has("colors")) {
                            jsonDColors = jsonMDM.getJSONArray("colors");
                        }
                        // There are always six colours: stored ones first, then "#000000". Two
                        // stored colours give those two followed by four blacks.
                        for (int i = 0; i < 6; i++) {
                            String color = "#000000";
                            if (i < jsonDColors.length()) {
                                color = jsonDColors.getString(i);
                            }
                            jsonColors.put(color);
                        }
                        jMDM.put("colors", jsonColors);

                        jMDM.put("battery", 0);
                        if (jsonMDM.has("bat")) {
                            jMDM.put("battery", jsonMDM.getInt("bat"));
                        }

                        // Resetting to 0 turns off the POLLING answer check for this device until
                        // an answer event sets a positive value.
                        jsonMDM.put("anwser", 0);
                        joDevices.put(jMDM);
                        players++;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // The orientation array has one entry per present index, so positions match indexes
            // only while indexes 1 to n are all used. With indexes 1 and 3 present, the array has
            // two entries.
            JSONArray jo = new JSONArray();
            for (int j = 1; j <= 64; j++) {
                String index = String.valueOf(j);
                if (jsonMDMIndex.has(index)) {
                    try {
                        JSONObject jsonMDM = jsonMDMIndex.getJSONObject(index);
                        int ori = -1;
                        if (jsonMDM.has("ori")) {
                            ori = jsonMDM.getInt("ori");
                        }
                        jo.put(ori);
                    } catch (JSONException e) {
                    }
                }
            }
            // Both events go only to the requesting client.
            client.sendEvent("results packet", JSON.parse(jo.toString()));
            client.sendEvent("deviceInfo", JSON.parse(joDevices.toString()));
        } else {
            logHelper(Log.ERROR, "forceAcc:uuid null");
        }
    }

    /**
     * Sets everything up on each start. The old USB port and pending passes are dropped, a new
     * handler and USBPort are made and the receiver is registered. The group map and group are
     * then loaded, the server is created again and a pass runs at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logHelper(Log.INFO, "onStartCommand " + startId);
        // A repeat start command first lets go of the previous USB port and its handler's passes.
        if (usbPort != null) usbPort.releaseDevice();
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // handler must exist before loadGroup and createServer below, because loadGroup posts to
        // it and the server's listeners use it.
        handler = new Handler();
        // General callback for the port. When a response arrives while the port reports no
        // connection, the dongle is forgotten, the state goes to 0 and a pass runs after 5 s to
        // send INIT again.
        usbPort = new USBPort(mContext, new IOPort.IOResponse() {
            @Override
            public String getName() {
                return "USBPort";
            }

            @Override
            public void response(byte[] byteBuffer, int startAddress) {
                // Only the disconnected case acts; other responses through this callback are
                // ignored.
                if (usbPort.isConnection() == false) {
                    jsonDongle = null;
                    CONNECTION_STATUS = 0;
                    handler.postDelayed(runnableConnector, 5000);
                }
            }
        });
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DataServices.ACTION_SYNC);
            intentFilter.addAction(DataServices.ACTION_SERVER_PORT_CHANGED);
            intentFilter.addAction(DataServices.ACTION_BIND_CHANGED);
            intentFilter.addAction(DataServices.ACTION_GROUP_CHANGED);
            // From Android 8 the receiver is registered as not exported, so other apps' broadcasts
            // do not reach it. A registration failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, intentFilter);
            }
        } catch (Exception ex) {
            logHelper(Log.ERROR, "onStartCommand:" + ex.toString());
        }
        try {
            // A read failure or a null result leaves an empty group map.
            jsonMDMGroup = Utils.readJSONConfig(mContext, "mdmGroup.json");
        } catch (Exception ex) {

        }
        if (jsonMDMGroup == null) jsonMDMGroup = new JSONObject();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // loadGroup reads the stored group from default preferences. createServer takes
        // "socketIOPort" from the same preferences, or 4200.
        loadGroup();
        createServer(prefs.getInt("socketIOPort", DEFAULT_SERVER_PORT));
        // The first pass sees the state left from before; with no dongle object, it starts at
        // INIT.
        handler.postDelayed(runnableConnector, 0);
        // With START_STICKY, the system may restart the service after the process is killed and
        // call this method again, which rebuilds all of the above.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        logHelper(Log.INFO, "onDestroy");
        // What onStartCommand started ends here: the receiver, the server, the USB port and the
        // handler's pending passes.
        try {
            // Unregistering a receiver that was never registered throws; the empty catch absorbs
            // it.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
        if (server != null) server.stop();
        if (usbPort != null) usbPort.releaseDevice();
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }
    /**
     * Reloads devices when the stored "groupID" preference differs from groupID. Both maps are
     * rebuilt from group_N.json. Only records bound "y" with an index above 0 are kept, and only
     * if jsonMDMGroup does not assign their MAC to another group. The dongle's "bind" mark is then
     * cleared so a later pass pairs these devices, and a pass is posted.
     */
    private void loadGroup() {
        int id = PreferenceManager.getDefaultSharedPreferences(this).getInt("groupID", 0);
        if (DataServices.groupID != id) {
            groupID = id;
            // Group 2, for example, reads "group_2.json".
            JSONObject jsonMDMs = Utils.readJSONConfig(mContext, String.format("group_%d.json", groupID));
            jsonMDMData = new JSONObject();
            jsonMDMIndex = new JSONObject();
            Iterator<String> keys = jsonMDMs.keys();
            while (keys.hasNext()) {
                String mac = keys.next();
                try {
                    // A MAC listed under a different group is skipped and logged; a MAC not listed
                    // at all is kept.
                    if (jsonMDMGroup != null && jsonMDMGroup.has(mac) && jsonMDMGroup.getInt(mac) != groupID) {
                        logHelper(Log.INFO, "mac:" + mac + ",in other group:" + jsonMDMGroup.getInt(mac));
                        continue;
                    }
                } catch (Exception ex) {
                }
                try {
                    JSONObject jsonMDM = jsonMDMs.getJSONObject(mac);
                    // A record that fails to read is skipped silently.
                    if (jsonMDM.has("bind") && (jsonMDM.getString("bind").equalsIgnoreCase("y"))) {
                        if (jsonMDM.has("index") && jsonMDM.getInt("index") > 0) {
                            jsonMDMData.put(mac, jsonMDM);
                            jsonMDMIndex.put(String.valueOf(jsonMDM.getInt("index")), jsonMDM);
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // A dongle that gave a version is set to state 2, so the next pass scans for the new
            // group. Without a version, the state is left alone.
            if (jsonDongle != null) {
                jsonDongle.remove("bind");
                if (jsonDongle.has("version")) {
                    CONNECTION_STATUS = 2;
                }
            }
            // The pass is posted even when no dongle is known; that pass then starts from INIT if
            // the dongle is null.
            handler.post(runnableConnector);
        }
    }
    /**
     * Queues pairing for every indexed record. Without a dongle that reported a version, it sets
     * state 0 and retries in 10 s. Otherwise each record with a "mac" gets a PAIR packet and a
     * SET_INDEX_COLOR packet with its ID colours, which are also stored as idColors and colors. A
     * record that fails partway through is skipped.
     */
    private void bindDevice() {
        logHelper(Log.INFO, "bindDevice");
        // A dongle object without "version" has not returned one from INIT, so it counts as
        // missing.
        if (jsonDongle == null || jsonDongle.has("version") == false) {
            logHelper(Log.INFO, "bindDevice: no dongle");
            CONNECTION_STATUS = 0;
            handler.postDelayed(runnableConnector, 10000);
            return;
        }
        // All index entries are queued each time. This runs when the dongle object is new or when
        // loadGroup has cleared its "bind" mark.
        Iterator<String> keys = jsonMDMIndex.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                int index = Integer.parseInt(key);
                JSONObject jsonMDM = jsonMDMIndex.getJSONObject(key);
                if (jsonMDM.has("mac")) {
                    String deviceID = jsonMDM.getString("mac");
                    // PAIR layout: two fixed bytes, the index, then at most six MAC bytes, with
                    // the last of the 10 bytes left for appendCRC. The queue entry also carries
                    // mdmIndex and mdmMac so the reply can store the device version.
                    ByteBuffer bb = ByteBuffer.allocate(10);
                    bb.put((byte) 0x50);
                    bb.put((byte) 0x02);
                    bb.put((byte) index);
                    byte[] byteDevice = Utils.HexToByteArr(deviceID);
                    // Bytes after the sixth from HexToByteArr are ignored.
                    for (int byteIndex = 0; byteIndex < byteDevice.length; byteIndex++) {
                        if (byteIndex >= 6) break;
                        bb.put(byteDevice[byteIndex]);
                    }
                    USBPort.appendCRC(bb);
                    try {
                        JSONObject jsonCommand = new JSONObject();
                        jsonCommand.put("action", "PAIR");
                        jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                        jsonCommand.put("mdmIndex", index);
                        jsonCommand.put("mdmMac", deviceID);
                        jsonWaiting.put(jsonCommand);
                    } catch (Exception ex) {
                    }
                    // ID_COLORS row index-1 is used when the table has it. Otherwise row 0 is used.
                    JSONArray colors = ID_COLORS.getJSONArray(0);
                    if (index <= ID_COLORS.length()) {
                        colors = ID_COLORS.getJSONArray(index - 1);
                    }
                    JSONArray colorString = new JSONArray();

                    // The buffer is reused for the 22-byte SET_INDEX_COLOR packet, laid out as in
                    // showColors.
                    bb = ByteBuffer.allocate(22);
                    bb.put((byte) 0x50);
                    bb.put((byte) 0x05);
                    bb.put((byte) index);
                    for (int j = 0; j < 6; j++) {
                        String color = ClassMDM.Table_COLORS[0];
                        if (j < colors.length()) {
                            try {
                                int colorIndex = colors.getInt(j);
                                if (colorIndex < ClassMDM.Table_COLORS.length) {
                                    color = ClassMDM.Table_COLORS[colorIndex];
                                }
                            } catch (Exception ex) {
                            }
                        }
                        bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                        bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                        bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));

                        colorString.put(color);
                    }
                    USBPort.appendCRC(bb);
                    // idColors and colors point to one array, holding the "#RRGGBB" strings that
                    // went into the packet.
                    jsonMDM.put("idColors", colorString);
                    jsonMDM.put("colors", colorString);
                    try {
                        JSONObject jsonCommand = new JSONObject();
                        jsonCommand.put("action", "SET_INDEX_COLOR");
                        jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                        jsonWaiting.put(jsonCommand);
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
        }
        // Only when something was queued and the state is not 2 is the dongle marked "bind", the
        // clients told and a pass posted. Otherwise no pass is posted from here and "bind" stays
        // unset, so a later pass calls this again.
        if (jsonWaiting.length() > 0 && CONNECTION_STATUS != 2) {
            try {
                jsonDongle.put("bind", true);
                deviceBindChanged();
            } catch (JSONException e) {
            }
            handler.post(runnableConnector);
        }
    }
    /**
     * Writes to both Logcat and SLF4J under TAG. INFO and lower levels are written only when
     * MainActivity.DEBUG is set. WARN and ERROR are always written, since their Log levels are
     * above INFO. ASSERT and any other level reach the default case and are dropped.
     */
    public static void logHelper(int level, String log) {
        if (MainActivity.DEBUG || level > Log.INFO) {
            switch (level) {
                case Log.VERBOSE:
                    Log.v(DataServices.TAG, log);
                    LOG.trace(log);
                    break;
                case Log.DEBUG:
                    Log.d(DataServices.TAG, log);
                    LOG.debug(log);
                    break;
                case Log.INFO:
                    Log.i(DataServices.TAG, log);
                    LOG.info(log);
                    break;
                case Log.WARN:
                    Log.w(DataServices.TAG, log);
                    LOG.warn(log);
                    break;
                case Log.ERROR:
                    Log.e(DataServices.TAG, log);
                    LOG.error(log);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Sends a broadcast from the handler thread, copying each map entry in as a string extra; null
     * extras send the action alone. Failures are only logged.
     */
    private void sendBroadcast(final String action, final Map<String, String> extras) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                logHelper(Log.INFO, "sendBroadcast:" + action);
                try {
                    Intent intentSync = new Intent();
                    intentSync.setAction(action);
                    if (extras != null) {
                        Iterator<String> iterator = extras.keySet().iterator();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            intentSync.putExtra(name, extras.get(name));
                        }
                    }
                    // setPackage keeps delivery to this app's receivers.
                    intentSync.setPackage(getPackageName());
                    mContext.sendBroadcast(intentSync);
                } catch (Exception ex) {
                    logHelper(Log.ERROR, "sendBroadcast:" + ex.toString());
                }
            }
        });
    }
    /**
     * Broadcasts ACTION_SHOW_TOAST with the extra "message" set to the given text.
     */
    public void showToast(String message) {
        Map<String, String> params = new HashMap<>();
        params.put("message", message);
        sendBroadcast(ACTION_SHOW_TOAST, params);
    }
    /**
     * Binds (bind "y") or unbinds (any other value) the record for deviceID, then saves the group.
     * Binding gives the device the lowest free index and queues PAIR and its ID colours. Unbinding
     * queues the group colours and UNPAIR, then frees the index. A MAC not in jsonMDMData changes
     * nothing but still leads to a save and a deviceBindChanged push.
     */
    public void bindDevice(String deviceID, String bind) {
        logHelper(Log.INFO, "bindDevice:" + deviceID + "," + bind);
        try {
            if (jsonMDMData.has(deviceID)) {
                JSONObject jsonMDM = jsonMDMData.getJSONObject(deviceID);
                int index = 0;
                if (bind.equalsIgnoreCase("y")) {
                    // With no USB port, a toast is sent and the method returns before saving; the
                    // bind field is not changed.
                    if (usbPort == null) {
                        showToast("No dongle found");
                        return;
                    }
                    // Takes the lowest index with no entry in jsonMDMIndex: with 1, 2 and 4 taken,
                    // the device gets 3. A step that throws is logged and the loop moves to the
                    // next free index. If all 64 are taken, nothing is queued, but "bind" is still
                    // set to "y" below.
                    for (int i = 1; i <= 64; i++) {
                        index = i;
                        if (jsonMDMIndex.has(String.valueOf(index))) continue;
                        try {
                            jsonMDM.put("index", index);
                            jsonMDMIndex.put(String.valueOf(index), jsonMDM);
                            // PAIR packet as in bindDevice(): fixed bytes, index, up to six MAC
                            // bytes and a byte for appendCRC.
                            ByteBuffer bb = ByteBuffer.allocate(10);
                            bb.put((byte) 0x50);
                            bb.put((byte) 0x02);
                            bb.put((byte) index);
                            byte[] byteDevice = Utils.HexToByteArr(deviceID);
                            for (int byteIndex = 0; byteIndex < byteDevice.length; byteIndex++) {
                                if (byteIndex >= 6) break;
                                bb.put(byteDevice[byteIndex]);
                            }
                            USBPort.appendCRC(bb);
                            try {
                                JSONObject jsonCommand = new JSONObject();
                                jsonCommand.put("action", "PAIR");
                                jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                                jsonCommand.put("mdmIndex", index);
                                jsonCommand.put("mdmMac", deviceID);
                                jsonWaiting.put(jsonCommand);
                            } catch (Exception ex) {
                            }
                            // Uses ID colour row index-1, or row 0 past the end of the table.
                            JSONArray colors = ID_COLORS.getJSONArray(0);
                            if (index <= ID_COLORS.length()) {
                                colors = ID_COLORS.getJSONArray(index - 1);
                            }
                            JSONArray colorString = new JSONArray();
                            bb = ByteBuffer.allocate(22);
                            bb.put((byte) 0x50);
                            bb.put((byte) 0x05);
                            bb.put((byte) index);
                            for (int j = 0; j < 6; j++) {
                                String color = ClassMDM.Table_COLORS[0];
                                if (j < colors.length()) {
                                    try {
                                        int colorIndex = colors.getInt(j);
                                        if (colorIndex < ClassMDM.Table_COLORS.length) {
                                            color = ClassMDM.Table_COLORS[colorIndex];
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                                bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                                bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));

                                colorString.put(color);
                            }
                            USBPort.appendCRC(bb);
                            jsonMDM.put("idColors", colorString);
                            jsonMDM.put("colors", colorString);
                            JSONObject jsonCommand = new JSONObject();
                            jsonCommand.put("action", "SET_INDEX_COLOR");
                            jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                            jsonWaiting.put(jsonCommand);
                            break;
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "bindDevice:" + ex.toString());
                        }
                    }
                } else {
                    // Only a record with an index above 0 has anything to undo; otherwise only the
                    // bind field changes.
                    if (jsonMDM.has("index")) {
                        int i = jsonMDM.getInt("index");
                        if (i > 0) {
                            index = jsonMDM.getInt("index");

                            // Group colours use row groupID when the table has that row, else row
                            // 0. With 4 rows, group 3 uses row 3 and group 4 uses row 0.
                            JSONArray colors = GROUP_COLORS.getJSONArray(0);
                            if (groupID < GROUP_COLORS.length()) {
                                colors = GROUP_COLORS.getJSONArray(groupID);
                            }
                            JSONArray colorString = new JSONArray();

                            ByteBuffer bb = ByteBuffer.allocate(22);
                            bb.put((byte) 0x50);
                            bb.put((byte) 0x05);
                            bb.put((byte) index);
                            for (int j = 0; j < 6; j++) {
                                String color = ClassMDM.Table_COLORS[0];
                                if (j < colors.length()) {
                                    try {
                                        int colorIndex = colors.getInt(j);
                                        if (colorIndex < ClassMDM.Table_COLORS.length) {
                                            color = ClassMDM.Table_COLORS[colorIndex];
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                                bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                                bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));

                                colorString.put(color);
                            }
                            USBPort.appendCRC(bb);
                            jsonMDM.put("idColors", colorString);
                            jsonMDM.put("colors", colorString);
                            JSONObject jsonCommand = new JSONObject();
                            jsonCommand.put("action", "SET_INDEX_COLOR");
                            jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                            jsonWaiting.put(jsonCommand);

                            // UNPAIR layout: two fixed bytes, the index and a byte for appendCRC.
                            // It is queued after the colour packet, so the dongle receives them in
                            // that order.
                            bb = ByteBuffer.allocate(4);
                            bb.put((byte) 0x50);
                            bb.put((byte) 0x06);
                            bb.put((byte) index);
                            USBPort.appendCRC(bb);
                            try {
                                JSONObject jsonUnpair = new JSONObject();
                                jsonUnpair.put("action", "UNPAIR");
                                jsonUnpair.put("data", Utils.byte2String(bb.array(), ""));
                                jsonWaiting.put(jsonUnpair);
                            } catch (Exception ex) {
                            }

                            // Index 0 makes showDeviceColor skip the record, and with its
                            // jsonMDMIndex entry gone, POLLING no longer finds it.
                            jsonMDM.put("index", 0);
                            jsonMDMIndex.remove(String.valueOf(index));
                        }
                    }
                }
                try {
                    // The raw value is stored, so any text other than "y" counts as unbound
                    // wherever bind is tested.
                    jsonMDM.put("bind", bind);
                } catch (JSONException e) {
                }
            }
            // Queued packets go out on a pass posted now, except in state 2.
            if (jsonWaiting.length() > 0 && CONNECTION_STATUS != 2) {
                handler.post(runnableConnector);
            }
            // All of jsonMDMData, including scanned but unbound records, goes to the current
            // group's file; loadGroup later keeps only the bound ones.
            Utils.saveJSONConfig(mContext, String.format("group_%d.json", groupID), jsonMDMData);
            deviceBindChanged();
        } catch (Exception ex) {
            logHelper(Log.ERROR, "bindDevice:" + ex.toString());
        }
    }
    /**
     * Pushes the bound-device list to accClients as game_start_info {players} and deviceInfo. It
     * then sends game_start_info to every connected client, so accClients receive that event
     * twice. Entries are built as in forceAcc, but "anwser" is left alone.
     */
    private void deviceBindChanged() {
        long tick = System.currentTimeMillis();
        int players = 0;
        JSONArray joDevices = new JSONArray();
        Iterator<String> keys = jsonMDMData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                JSONObject jsonMDM = jsonMDMData.getJSONObject(key);
                // Only records bound "y" with an index are listed and counted as players.
                if (jsonMDM.has("index") && jsonMDM.has("bind") && (jsonMDM.getString("bind").equalsIgnoreCase("y"))) {
                    JSONObject jMDM = new JSONObject();

                    int index = jsonMDM.getInt("index");
                    jMDM.put("index", index);
                    jMDM.put("connection", "0");
                    if (jsonMDM.has("tick")) {
                        long deviceTick = jsonMDM.getLong("tick");
                        if (tick - deviceTick < 10000) {
                            jMDM.put("connection", "1");
                        }
                    }
                    if (jsonMDM.has("rssi")) {
                        jMDM.put("rssi", "-" + jsonMDM.getString("rssi"));
                    }
                    if (jsonMDM.has("version")) {
                        jMDM.put("version", jsonMDM.getString("version"));
                    }
                    JSONArray jsonColors = new JSONArray();
                    JSONArray jsonDColors = new JSONArray();
                    if (jsonMDM.has("colors")) {
                        jsonDColors = jsonMDM.getJSONArray("colors");
                    }
                    for (int i = 0; i < 6; i++) {
                        String color = "#000000";
                        if (i < jsonDColors.length()) {
                            color = jsonDColors.getString(i);
                        }
                        jsonColors.put(color);
                    }
                    jMDM.put("colors", jsonColors);

                    jMDM.put("battery", 0);
                    if (jsonMDM.has("bat")) {
                        jMDM.put("battery", jsonMDM.getInt("bat"));
                    }
                    joDevices.put(jMDM);
                    players++;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("players", players);
        } catch (Exception ex) {
        }

        Iterator<Map.Entry<String, SocketIOClient>> it = accClients.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SocketIOClient> entry = it.next();
            try {
                SocketIOClient client = entry.getValue();
                client.sendEvent("game_start_info", JSON.parse(jo.toString()));
                client.sendEvent("deviceInfo", JSON.parse(joDevices.toString()));
            } catch (Exception ex2) {
            }
        }
        // getAllClients covers every connected session, whether or not it is in accClients.
        Collection<SocketIOClient> clients = server.getAllClients();
        for (SocketIOClient client : clients) {
            try {
                client.sendEvent("game_start_info", JSON.parse(jo.toString()));
            } catch (Exception ex2) {
            }
        }
    }
    /**
     * Sends a device's colours again; POLLING calls this when it sees a reboot. Records without a
     * positive index are skipped. A record with no "colors" fails in getJSONArray and is only
     * logged. Fewer than six colours are replaced by the ID_COLORS row and stored back before the
     * packet is built.
     */
    private void showDeviceColor(JSONObject jsonMDM) {
        int mdmIndex = -1;
        if (jsonMDM.has("index")) {
            try {
                mdmIndex = jsonMDM.getInt("index");
            } catch (Exception ex) {
            }
        }
        if (mdmIndex <= 0) return;
        try {
            JSONArray jsonColors = jsonMDM.getJSONArray("colors");
            if (jsonColors == null || jsonColors.length() < 6) {
                JSONArray jsonColorsI = ID_COLORS.getJSONArray(0);
                if (mdmIndex <= ID_COLORS.length()) {
                    jsonColorsI = ID_COLORS.getJSONArray(mdmIndex - 1);
                }
                jsonColors = new JSONArray();
                for (int j = 0; j < 6; j++) {
                    String color = ClassMDM.Table_COLORS[0];
                    if (j < jsonColorsI.length()) {
                        try {
                            int colorIndex = jsonColorsI.getInt(j);
                            if (colorIndex < ClassMDM.Table_COLORS.length) {
                                color = ClassMDM.Table_COLORS[colorIndex];
                            }
                        } catch (Exception ex) {
                        }
                    }
                    jsonColors.put(color);
                }
                jsonMDM.put("colors", jsonColors);
            }
            ByteBuffer bb = ByteBuffer.allocate(22);
            bb.put((byte) 0x50);
            bb.put((byte) 0x05);
            bb.put((byte) mdmIndex);
            // The stored strings are used as they are; an entry that fails to read keeps
            // Table_COLORS[0].
            for (int j = 0; j < 6; j++) {
                String color = ClassMDM.Table_COLORS[0];
                if (j < jsonColors.length()) {
                    try {
                        color = jsonColors.getString(j);
                    } catch (Exception ex) {
                    }
                }
                bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));
            }
            USBPort.appendCRC(bb);
            JSONObject jsonCommand = new JSONObject();
            jsonCommand.put("action", "SET_INDEX_COLOR");
            jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
            jsonWaiting.put(jsonCommand);
            // The length test always passes after the put, so only the state decides.
            if (jsonWaiting.length() > 0 && CONNECTION_STATUS != 2) {
                handler.post(runnableConnector);
            }
        } catch (Exception ex) {
            logHelper(Log.ERROR, "showDeviceColor:" + ex.toString());
        }
    }
    /**
     * Sets all six colour slots of a device to one "#RRGGBB" colour, queued as SET_INDEX_COLOR.
     * Nothing is sent for a record without a positive index, for a colour shorter than seven
     * characters, or in any state other than 4. So answers show only while a startAccReading
     * subscriber keeps the state at 4.
     */
    private void setDeviceAnswer(JSONObject jsonMDM, String color) {
        int mdmIndex = -1;
        if (jsonMDM.has("index")) {
            try {
                mdmIndex = jsonMDM.getInt("index");
            } catch (Exception ex) {
            }
        }
        if (mdmIndex <= 0) return;
        // A shorter string would make the substring calls below throw, so it is refused here.
        if (color.length() < 7) return;
        if (CONNECTION_STATUS == 4) {
            try {
                ByteBuffer bb = ByteBuffer.allocate(22);
                bb.put((byte) 0x50);
                bb.put((byte) 0x05);
                bb.put((byte) mdmIndex);
                // The same three bytes repeat: "#00FF00" gives 00 FF 00 six times, 18 bytes after
                // the three-byte header.
                for (int j = 0; j < 6; j++) {
                    bb.put((byte) Integer.parseInt(color.substring(1, 3), 16));
                    bb.put((byte) Integer.parseInt(color.substring(3, 5), 16));
                    bb.put((byte) Integer.parseInt(color.substring(5, 7), 16));
                }
                USBPort.appendCRC(bb);
                JSONObject jsonCommand = new JSONObject();
                jsonCommand.put("action", "SET_INDEX_COLOR");
                jsonCommand.put("data", Utils.byte2String(bb.array(), ""));
                jsonWaiting.put(jsonCommand);
                if (jsonWaiting.length() > 0 && CONNECTION_STATUS != 2) {
                    handler.post(runnableConnector);
                }
            } catch (Exception ex) {
                logHelper(Log.ERROR, "setDeviceAnswer:" + ex.toString());
            }
        }
    }

    /**
     * Pushes "results packet" and "devices" to every startAccReading subscriber. It first removes
     * its own pending posts, so several posts queued before it runs produce a single push.
     */
    private Runnable runnableDataChanged = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(runnableDataChanged);

            long tick = System.currentTimeMillis();
            JSONArray jo = new JSONArray();
            // Orientation array as in forceAcc: one entry per present index from 1 to 64, with -1
            // when the device has not been polled yet.
            for (int j = 1; j <= 64; j++) {
                String index = String.valueOf(j);
                if (jsonMDMIndex.has(index)) {
                    try {
                        JSONObject jsonMDM = jsonMDMIndex.getJSONObject(index);
                        int ori = -1;
                        if (jsonMDM.has("ori")) {
                            ori = jsonMDM.getInt("ori");
                        }
                        jo.put(ori);
                    } catch (JSONException e) {
                    }
                }
            }
            JSONArray joDevices = new JSONArray();
            Iterator<String> keys = jsonMDMData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    JSONObject jsonMDM = jsonMDMData.getJSONObject(key);
                    // Unlike deviceInfo, each entry also has orientation, tile, tap, stepCount,
                    // shake and, once set, sigMotion. tile and the count defaults are 0.
                    if (jsonMDM.has("index") && jsonMDM.has("bind") && (jsonMDM.getString("bind").equalsIgnoreCase("y"))) {
                        JSONObject jMDM = new JSONObject();

                        int index = jsonMDM.getInt("index");
                        jMDM.put("index", index);
                        jMDM.put("connection", "0");
                        if (jsonMDM.has("tick")) {
                            long deviceTick = jsonMDM.getLong("tick");
                            if (tick - deviceTick < 10000) {
                                jMDM.put("connection", "1");
                            }
                        }
                        if (jsonMDM.has("ori")) {
                            jMDM.put("orientation", jsonMDM.getInt("ori"));
                        }
                        jMDM.put("tile", 0);
                        jMDM.put("tap", 0);
                        jMDM.put("stepCount", 0);
                        jMDM.put("shake", 0);
                        if (jsonMDM.has("shake")) {
                            jMDM.put("shake", jsonMDM.getInt("shake"));
                        }
                        if (jsonMDM.has("sc")) {
                            jMDM.put("stepCount", jsonMDM.getInt("sc"));
                        }
                        if (jsonMDM.has("sigMotion")) {
                            jMDM.put("sigMotion", jsonMDM.getInt("sigMotion"));
                        }
                        if (jsonMDM.has("tap")) {
                            jMDM.put("tap", jsonMDM.getInt("tap"));
                        }
                        if (jsonMDM.has("rssi")) {
                            jMDM.put("rssi", "-" + jsonMDM.getString("rssi"));
                        }
                        if (jsonMDM.has("version")) {
                            jMDM.put("version", jsonMDM.getString("version"));
                        }
                        JSONArray jsonColors = new JSONArray();
                        JSONArray jsonDColors = new JSONArray();
                        if (jsonMDM.has("colors")) {
                            jsonDColors = jsonMDM.getJSONArray("colors");
                        }
                        for (int i = 0; i < 6; i++) {
                            String color = "#000000";
                            if (i < jsonDColors.length()) {
                                color = jsonDColors.getString(i);
                            }
                            jsonColors.put(color);
                        }
                        jMDM.put("colors", jsonColors);

                        jMDM.put("battery", 0);
                        if (jsonMDM.has("bat")) {
                            jMDM.put("battery", jsonMDM.getInt("bat"));
                        }

                        joDevices.put(jMDM);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            // Send errors for one client are swallowed so a closed session does not stop the
            // others.
            Iterator<Map.Entry<String, SocketIOClient>> it = clients.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SocketIOClient> entry = it.next();
                try {
                    SocketIOClient client = entry.getValue();
                    client.sendEvent("results packet", JSON.parse(jo.toString()));
                    client.sendEvent("devices", JSON.parse(joDevices.toString()));
                } catch (Exception ex2) {
                }
            }
        }
    };

    /**
     * One step of the dongle state machine, run on handler. It always begins by announcing
     * SYNC_DONE, cancelling its own pending posts and sending STOP POLLING, then branches on the
     * state. Most branches end by scheduling the next pass themselves or leave that to a reply
     * callback.
     */
    Runnable runnableConnector = new Runnable() {
        @Override
        public void run() {
            // SYNC_DONE is broadcast at the start of every pass, before the state is checked.
            sendBroadcast(ACTION_SYNC_DONE, null);

            // Any delayed pass still pending is cancelled, so posting this runnable now also
            // replaces a later retry instead of adding a second pass.
            handler.removeCallbacks(runnableConnector);

            // If no group has been loaded yet, null becomes an empty map.
            if (jsonMDMData == null) jsonMDMData = new JSONObject();

            // STOP POLLING: two fixed bytes, 0x00 as the third byte and a byte for appendCRC.
            // POLLING below sends 0x01 in the same place. The reply is only logged.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.put((byte) 0x50);
            bb.put((byte) 0x03);
            bb.put((byte) 0x00);
            USBPort.appendCRC(bb);
            usbPort.send("STOP POLLING", bb, new IOPort.IOResponse() {
                @Override
                public String getName() {
                    return "STOP POLLING";
                }

                @Override
                public void response(byte[] byteBuffer, int startAddress) {
                    DataServices.logHelper(Log.INFO, "STOP POLLING:" + Utils.byte2String(byteBuffer));
                }
            }, 0, 2);

            // No dongle object means the link is down and INIT must run first.
            if (jsonDongle == null) {
                CONNECTION_STATUS = 0;
            }
            // State 0: a fresh dongle object is made and INIT is sent. Queued commands are not
            // sent in this state; they wait for a pass after the dongle answers.
            if (CONNECTION_STATUS == 0) {
                jsonDongle = new JSONObject();
                bb = ByteBuffer.allocate(3);
                bb.put((byte) 0x50);
                bb.put((byte) 0x00);
                USBPort.appendCRC(bb);
                // INIT is three bytes: two fixed bytes and a byte for appendCRC.
                usbPort.send("INIT", bb, new IOPort.IOResponse() {
                    @Override
                    public String getName() {
                        return "INIT";
                    }

                    @Override
                    public void response(byte[] byteBuffer, int startAddress) {
                        DataServices.logHelper(Log.INFO, "INIT:" + Utils.byte2String(byteBuffer));
                        // A null reply is ignored, and the 10 s retry set below still runs.
                        if (byteBuffer == null) {
                            return;
                        }
                        // A reply starting 0x55 0x80 is accepted: state 2 and a pass now, whose
                        // removeCallbacks drops the 10 s retry. Any other reply stores its hex in
                        // "error" and retries in 10 s.
                        if (byteBuffer[0] == (byte) 0x55 && byteBuffer[1] == (byte) 0x80) {
                            if (byteBuffer.length >= 5) {
                                // Version bytes 1 and 5 give "v1.05". Replies shorter than five
                                // bytes are accepted without a version, and bindDevice() then
                                // treats the dongle as missing.
                                String version = String.format("v%d.%02d", byteBuffer[2], byteBuffer[3]);
                                try {
                                    DataServices.logHelper(Log.INFO, "INIT:" + version);
                                    jsonDongle.put("version", version);
                                } catch (Exception e) {
                                    DataServices.logHelper(Log.ERROR, "INIT:" + e.toString());
                                }
                            }
                            CONNECTION_STATUS = 2;
                            handler.post(runnableConnector);
                        } else {
                            CONNECTION_STATUS = 0;
                            handler.postDelayed(runnableConnector, 10000);
                            try {
                                jsonDongle.put("error", Utils.byte2String(byteBuffer));
                            } catch (JSONException e) {
                            }
                        }
                    }
                }, 3);
                // Fallback while the INIT reply is awaited: state 0 and another pass in 10 s.
                CONNECTION_STATUS = 0;
                handler.postDelayed(runnableConnector, 10000);
                return;
            }
            // Each queued command is decoded from hex and sent in queue order, then the queue is
            // replaced with an empty array. An entry that threw is dropped, not kept for later.
            if (jsonWaiting != null) {
                for (int index = 0; index < jsonWaiting.length(); index++) {
                    try {
                        JSONObject jsonCommand = jsonWaiting.getJSONObject(index);

                        // An entry missing either key throws in getString and is skipped by the
                        // catch.
                        if (jsonCommand.has("action") || jsonCommand.has("data")) {
                            String action = jsonCommand.getString("action");
                            byte[] commandData = Utils.HexToByteArr(jsonCommand.getString("data"));
                            if (commandData != null && commandData.length > 0) {
                                // The callback captures jsonCommand so a PAIR reply can find its
                                // mdmMac.
                                usbPort.send(action, ByteBuffer.wrap(commandData), new IOPort.IOResponse() {
                                    @Override
                                    public String getName() {
                                        return action;
                                    }

                                    @Override
                                    public void response(byte[] byteBuffer, int startAddress) {
                                        DataServices.logHelper(Log.INFO, "action:" + action + "," + Utils.byte2String(byteBuffer));
                                        // A PAIR reply of five or more bytes stores the device
                                        // version and a fresh tick on the paired record, which
                                        // makes it count as connected. Here bytes 1 and 5 give
                                        // "v1.5", unlike the zero-padded dongle version.
                                        if (action.equalsIgnoreCase("PAIR") && byteBuffer != null && byteBuffer.length >= 5) {
                                            String version = String.format("v%d.%d", byteBuffer[2], byteBuffer[3]);
                                            DataServices.logHelper(Log.INFO, "action:" + action + ",Ver:" + version);
                                            if (jsonCommand.has("mdmMac")) {
                                                try {
                                                    String deviceId = jsonCommand.getString("mdmMac");
                                                    if (jsonMDMData.has(deviceId)) {
                                                        JSONObject jsonMDM = jsonMDMData.getJSONObject(deviceId);
                                                        jsonMDM.put("version", version);
                                                        jsonMDM.put("tick", System.currentTimeMillis());
                                                    }
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    }
                                }, 0, 3);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                jsonWaiting = new JSONArray();
            }

            // State 2: announce SYNC_START, mark every record unscanned and send SCAN. The reply,
            // or the fallback after 10 s, moves the state to 3.
            if (CONNECTION_STATUS == 2) {
                sendBroadcast(DataServices.ACTION_SYNC_START, null);
                // The third byte is groupID cast to a byte.
                bb = ByteBuffer.allocate(4);
                bb.put((byte) 0x50);
                bb.put((byte) 0x01);
                bb.put((byte) groupID);
                USBPort.appendCRC(bb);
                try {
                    // Cleared here; the SCAN reply sets it again only when it assigns a MAC to
                    // this group.
                    jsonMDMGroup.put("dirty", false);
                } catch (JSONException e1) {
                }
                Iterator<String> iterator = jsonMDMData.keys();
                while (iterator.hasNext()) {
                    try {
                        String mac = iterator.next();
                        JSONObject jsonMDM = jsonMDMData.getJSONObject(mac);
                        // Records not in the coming reply stay false, and the pass after the scan
                        // may drop them.
                        jsonMDM.put("scanned", false);
                    } catch (Exception ex) {
                    }
                }
                usbPort.send("SCAN", bb, new IOPort.IOResponse() {
                    @Override
                    public String getName() {
                        return "SCAN";
                    }

                    @Override
                    public void response(byte[] byteBuffer, int startAddress) {
                        DataServices.logHelper(Log.INFO, "SCAN:" + Utils.byte2String(byteBuffer));
                        // All records in one reply share this tick.
                        long tick = System.currentTimeMillis();
                        // The 10 s fallback is cancelled as soon as any reply arrives, whatever
                        // its content.
                        handler.removeCallbacks(runnableConnector);
                        if (byteBuffer != null) {
                            byte[] temp;
                            // The SCAN reply is a run of 10-byte records. Each record's MAC is
                            // taken from the bytes handed to byte2String(temp, 2, 8), and its RSSI
                            // from byte 8. For example, 25 bytes give two records and a 5-byte
                            // tail.
                            while (byteBuffer != null && byteBuffer.length > 0) {
                                temp = byteBuffer;
                                if (temp.length > 10) {
                                    byte[] data = new byte[10];
                                    // 数组拷贝 src=>dest
                                    System.arraycopy(temp, 0, data, 0, data.length);
                                    byteBuffer = new byte[temp.length - data.length];
                                    System.arraycopy(temp, data.length, byteBuffer, 0, byteBuffer.length);
                                    temp = data;
                                } else {
                                    byteBuffer = null;
                                }
                                // A short or leftover record ends the scan. The state moves to 3
                                // and the next pass runs in 1 s instead of the 10 s set below, as
                                // after the loop for a reply of whole records or none.
                                if (temp == null || temp.length < 10) {
                                    handler.removeCallbacks(runnableConnector);
                                    CONNECTION_STATUS = 3;
                                    handler.postDelayed(runnableConnector, 1000);
                                    return;
                                }
                                String mac = Utils.byte2String(temp, 2, 8, "");
                                byte rssi = temp[8];
                                JSONObject jsonItem = null;
                                // A known MAC updates its existing record, which may also be in
                                // jsonMDMIndex.
                                if (jsonMDMData.has(mac)) {
                                    try {
                                        jsonItem = jsonMDMData.getJSONObject(mac);
                                    } catch (Exception ex) {
                                    }
                                }
                                // A new MAC gets a record holding only "mac", unbound and without
                                // an index, and is assigned to the current group.
                                if (jsonItem == null) {
                                    jsonItem = new JSONObject();
                                    try {
                                        jsonItem.put("mac", mac);
                                        jsonMDMData.put(mac, jsonItem);
                                    } catch (JSONException e) {
                                    }
                                    try {
                                        // A MAC already mapped to this group leaves dirty
                                        // unchanged.
                                        if (jsonMDMGroup.has(mac) == false || groupID != jsonMDMGroup.getInt(mac)) {
                                            jsonMDMGroup.put(mac, groupID);
                                            jsonMDMGroup.put("dirty", true);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                // The RSSI byte is stored signed, as read.
                                try {
                                    jsonItem.put("scanned", true);
                                    jsonItem.put("tick", tick);
                                    jsonItem.put("rssi", rssi);
                                } catch (JSONException e) {
                                }
                            }
                        }
                        // After a reply of whole records, an empty reply or null: state 3 and the
                        // next pass in 1 s.
                        CONNECTION_STATUS = 3;
                        handler.postDelayed(runnableConnector, 1000);
                    }
                }, 1);
                // Fallback if no reply arrives: state 3 and a pass in 10 s.
                CONNECTION_STATUS = 3;
                handler.postDelayed(runnableConnector, 10000);
                return;
            }
            // The group map is saved before UNPAIR ALL, whose rescan marks it clean again.
            try {
                if (jsonMDMGroup.getBoolean("dirty")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.saveJSONConfig(mContext, "mdmGroup.json", jsonMDMGroup);
                        }
                    });
                }
            } catch (Exception ex) {
            }
            // UNPAIR ALL, with 0xFF in the index byte, is sent once per dongle object, since only
            // a new object from state 0 lacks "bind2". Its reply sets "bind2", returns to state 2
            // and runs a pass after 100 ms, which scans again.
            if (jsonDongle.has("bind2") == false) {
                bb = ByteBuffer.allocate(4);
                bb.put((byte) 0x50);
                bb.put((byte) 0x06);
                bb.put((byte) 0xFF);
                USBPort.appendCRC(bb);
                usbPort.send("UNPAIR ALL", bb, new IOPort.IOResponse() {
                    @Override
                    public String getName() {
                        return "UNPAIR ALL";
                    }

                    @Override
                    public void response(byte[] byteBuffer, int startAddress) {
                        DataServices.logHelper(Log.INFO, "UNPAIR ALL:" + Utils.byte2String(byteBuffer));
                        try {
                            jsonDongle.put("bind2", true);
                        } catch (JSONException e) {
                        }
                        CONNECTION_STATUS = 2;
                        handler.postDelayed(runnableConnector, 100);
                    }
                }, 0, 2);
                return;
            }
            // Drops records that are neither bound with an index nor marked scanned. Records
            // loaded by loadGroup are bound and always stay. A record without "scanned" throws in
            // getBoolean and is kept.
            try {
                Iterator<String> iterator = jsonMDMData.keys();
                while (iterator.hasNext()) {
                    try {
                        String mac = iterator.next();
                        JSONObject jsonMDM = jsonMDMData.getJSONObject(mac);
                        if (jsonMDM.has("index") && jsonMDM.has("bind") && jsonMDM.getString("bind").equalsIgnoreCase("y")) {
                            continue;
                        }
                        // Unbound records that the last SCAN saw are kept.
                        if (jsonMDM.getBoolean("scanned")) continue;
                        jsonMDMData.remove(mac);
                        // After each removal the walk restarts from the first key, so it never
                        // continues over a map changed under it; kept records are simply checked
                        // again.
                        iterator = jsonMDMData.keys();
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
            }
            // Until the dongle is marked "bind", the pass ends in bindDevice(), which posts the
            // next pass only when it queued something.
            try {
                if (jsonDongle.has("bind") == false || jsonDongle.getBoolean("bind") == false) {
                    bindDevice();
                    return;
                }
            } catch (JSONException e) {
            }
            // States 3 and 4 send POLLING. This branch posts no further pass itself.
            if (CONNECTION_STATUS == 3 || CONNECTION_STATUS == 4) {
                bb = ByteBuffer.allocate(4);
                bb.put((byte) 0x50);
                bb.put((byte) 0x03);
                bb.put((byte) 0x01);
                USBPort.appendCRC(bb);
                // An exception in one record is logged with its index and the next record is read;
                // other failures are logged once.
                usbPort.send("POLLING", bb, new IOPort.IOResponse() {
                    @Override
                    public String getName() {
                        return "POLLING";
                    }

                    @Override
                    public void response(byte[] byteBuffer, int startAddress) {
                        String evtKey = "evt", tapKey = "tap";

                        try {
                            long tick = System.currentTimeMillis();
                            // The reply is a run of 13-byte records. For example, 30 bytes give
                            // two records, and the 4-byte tail ends the parse.
                            while (byteBuffer != null && byteBuffer.length > 0) {
                                byte[] temp = byteBuffer;
                                if (temp.length > 13) {
                                    byte[] data = new byte[13];
                                    // 数组拷贝 src=>dest
                                    System.arraycopy(temp, 0, data, 0, data.length);
                                    byteBuffer = new byte[temp.length - data.length];
                                    System.arraycopy(temp, data.length, byteBuffer, 0, byteBuffer.length);
                                    temp = data;
                                } else {
                                    byteBuffer = null;
                                }
                                if (temp == null || temp.length < 13) return;
                                // Byte 2 is the device index, read signed, so 0x05 gives "5". A
                                // record for an index not in jsonMDMIndex is skipped.
                                String mdmIndex = String.valueOf(temp[2]);
                                if (jsonMDMIndex.has(mdmIndex) == false) continue;
                                JSONObject jsonMDM = null;

                                try {
                                    jsonMDM = jsonMDMIndex.getJSONObject(mdmIndex);
                                    // ori keeps the previous orientation, used to restore it on a
                                    // shake and for the answer check below.
                                    int ori = 0;
                                    if (jsonMDM.has("ori")) {
                                        try {
                                            ori = jsonMDM.getInt("ori");
                                        } catch (Exception ex) {
                                        }
                                    }
                                    // Record layout: byte 3 is the orientation through
                                    // Utils.convertOri, 4 the event flags, 5 and 6 the step count,
                                    // 7 battery, 8 temp, 9 and 10 two counter bytes, and 11 RSSI.
                                    // Each is stored signed except the step count.
                                    jsonMDM.put("ori", Utils.convertOri(temp[3]));
                                    jsonMDM.put(evtKey, temp[4]);
                                    // Both step-count bytes are read unsigned, so 0x01 and 0x90
                                    // give 400.
                                    jsonMDM.put("sc", ((temp[5] & 0xFF) * 256) + (temp[6] & 0xFF));
                                    jsonMDM.put("bat", temp[7]);
                                    jsonMDM.put("temp", temp[8]);
                                    jsonMDM.put("cnt1", temp[9]);
                                    jsonMDM.put("cnt2", temp[10]);
                                    jsonMDM.put("rssi", temp[11]);
                                    jsonMDM.put("tick", tick);
                                    // Event fields are reset for each record and set below only
                                    // when the matching counter changed, so a repeated reading
                                    // does not repeat an event.
                                    jsonMDM.put("shake", 0);
                                    jsonMDM.put("sigMotion", 0);
                                    jsonMDM.put(tapKey, 0);
                                    int shake = 0, sigMotion = 0, tap = 0;
                                    // Flags: 0x80 is shake, 0x40 is sigMotion and the low two bits
                                    // are tap. The byte is stored signed, but the masks still
                                    // work: 0xC2, stored as -62, gives shake 1, sigMotion 1 and
                                    // tap 2.
                                    if (jsonMDM.getInt(evtKey) != 0) {
                                        int evt = jsonMDM.getInt(evtKey);
                                        if ((evt & 0x80) != 0) shake = 1;
                                        if ((evt & 0x40) != 0) sigMotion = 1;
                                        tap = evt & 0x03;
                                    }
                                    boolean reboot = false;
                                    if (jsonMDM.has("cnt1")) {
                                        int cnt = jsonMDM.getInt("cnt1");
                                        int powerOn = -1;
                                        if (jsonMDM.has("powerOn")) {
                                            powerOn = jsonMDM.getInt("powerOn");
                                        }
                                        // cnt1's high nibble is kept as powerOn. A change from the
                                        // last stored value, but not on the first reading, marks a
                                        // reboot. For 0x35, powerOn is 0x30 and the shake counter
                                        // is 5.
                                        jsonMDM.put("powerOn", cnt & 0xF0);
                                        if (powerOn != -1 && powerOn != (cnt & 0xF0)) {
                                            reboot = true;
                                        }
                                        // The low nibble, 0 to 15, is the shake counter, compared
                                        // with the stored cntShake.
                                        cnt = cnt & 0x0F;
                                        int cntShake = cnt;
                                        // A new shake counter, or the first reading, reports the
                                        // shake flag. A shake also puts back the previous
                                        // orientation and sends a "gesture packet" {gesture: "SH",
                                        // iMoNumber: index - 1} to every subscriber, so index 1 is
                                        // sent as 0.
                                        if (jsonMDM.has("cntShake") == false || jsonMDM.getInt("cntShake") != cnt) {
                                            jsonMDM.put("shake", shake);
                                            if (shake > 0) {
                                                jsonMDM.put("ori", ori);
                                                try {
                                                    JSONObject joGesture = new JSONObject();
                                                    joGesture.put("gesture", "SH");
                                                    joGesture.put("iMoNumber", Integer.parseInt(mdmIndex) - 1);
                                                    Iterator<Map.Entry<String, SocketIOClient>> it = clients.entrySet().iterator();
                                                    while (it.hasNext()) {
                                                        Map.Entry<String, SocketIOClient> entry = it.next();
                                                        try {
                                                            SocketIOClient client = entry.getValue();
                                                            client.sendEvent("gesture packet", JSON.parse(joGesture.toString()));
                                                        } catch (Exception ex2) {
                                                        }
                                                    }
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                        jsonMDM.put("cntShake", cntShake);
                                    }
                                    if (jsonMDM.has("cnt2")) {
                                        int cnt = jsonMDM.getInt("cnt2");
                                        // cnt2's high nibble counts sigMotion and its low nibble
                                        // counts taps: 0x32 gives 3 and 2. Each flag is reported
                                        // only when its counter changed or is seen for the first
                                        // time.
                                        int cntSigMotion = (cnt & 0xF0) >> 4;
                                        int cntTap = (cnt & 0x0F);
                                        if (jsonMDM.has("cntSigMotion") == false ||
                                                jsonMDM.getInt("cntSigMotion") != cntSigMotion) {
                                            jsonMDM.put("sigMotion", sigMotion);
                                        }
                                        if (jsonMDM.has("cntTap") == false ||
                                                jsonMDM.getInt("cntTap") != cntTap) {
                                            jsonMDM.put(tapKey, tap);
                                        }
                                        jsonMDM.put("cntSigMotion", cntSigMotion);
                                        jsonMDM.put("cntTap", cntTap);
                                    }
                                    // After a reboot the device's colours are sent again and
                                    // "correct" is removed, so the answer colour is worked out
                                    // again.
                                    if (reboot) {
                                        showDeviceColor(jsonMDM);
                                        jsonMDM.remove("correct");
                                    }
                                    // The answer check runs while "anwser" is above 0, when the
                                    // orientation changed or no result is stored. Matching the
                                    // answer gives correct 1 and green #00FF00; otherwise 0 and
                                    // red #FF0000. The colour is queued only when the result
                                    // differs from the stored one, and setDeviceAnswer queues it
                                    // only in state 4.
                                    if (jsonMDM.has("anwser")) {
                                        try {
                                            int answer = jsonMDM.getInt("anwser");
                                            if (answer > 0) {
                                                int ow = jsonMDM.getInt("ori");
                                                if (ow != ori || jsonMDM.has("correct") == false) {
                                                    int correct = 0;
                                                    String color = "#FF0000";
                                                    if (ow == answer) {
                                                        correct = 1;
                                                        color = "#00FF00";
                                                    }
                                                    if (jsonMDM.has("correct") == false || correct != jsonMDM.getInt("correct")) {
                                                        jsonMDM.put("correct", correct);
                                                        // 调用 setDeviceAnswer 以改变主板颜色反应
                                                        setDeviceAnswer(jsonMDM, color);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex1) {
                                        }
                                    }
                                    // One push is posted per record; runnableDataChanged collapses
                                    // those still queued into one.
                                    handler.post(runnableDataChanged);
                                } catch (Exception ex) {
                                    logHelper(Log.ERROR, "POLLING:" + mdmIndex + ",ex:" + ex.toString());
                                }
                            }
                        } catch (Exception ex) {
                            logHelper(Log.ERROR, "POLLING:" + ex.toString());
                        }
                    }
                }, 0, 3);
            }
        }
    };
    /**
     * Handles the actions registered in onStartCommand, on the main thread.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logHelper(Log.INFO, "registerReceiver:" + intent.getAction());
            String action = intent.getAction();
            // ACTION_SYNC rescans only from state 1 or 3, setting state 2 and running a pass now.
            // Other states ignore it.
            if (action.equalsIgnoreCase(DataServices.ACTION_SYNC)) {
                if (CONNECTION_STATUS == 1 || CONNECTION_STATUS == 3) {
                    CONNECTION_STATUS = 2;
                    handler.postDelayed(runnableConnector, 0);
                }
            } else if (action.equalsIgnoreCase(DataServices.ACTION_SERVER_PORT_CHANGED)) {
                // Restarts the server on the stored port.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DataServices.this);
                createServer(prefs.getInt("socketIOPort", DEFAULT_SERVER_PORT));
            } else if (action.equalsIgnoreCase(DataServices.ACTION_BIND_CHANGED)) {
                // Both "id" and "bind" extras are required; bindDevice then updates the record,
                // saves and pushes.
                Bundle extra = intent.getExtras();
                if (extra.containsKey("id") && extra.containsKey("bind")) {
                    bindDevice(extra.getString("id"), extra.getString("bind"));
                }
            } else if (action.equalsIgnoreCase(DataServices.ACTION_GROUP_CHANGED)) {
                // The group reload runs as a task posted to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadGroup();
                    }
                });
            }
        }
    };
}
