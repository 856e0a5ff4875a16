/*
 * Stand-in for the USB radio dongle and the motion cubes in its range, devices that aren't here.
 * It is attached to Robolectric's UsbManager as vendor 1027 / product 24597, with one interface
 * of a bulk IN and a bulk OUT endpoint. It reads the frames the app writes (50 <cmd> <payload>
 * <xor>) and answers them the way DataServices and USBPort read them (55 <0x80 | cmd> ... <xor>):
 * INIT gets its version, SCAN a 10-byte record for each cube in range, PAIR and UNPAIR update the
 * index to MAC table, and SET_INDEX_COLOR stores the colours. Once POLLING is on, it sends a
 * frame of 13-byte records for its paired cubes every 300 ms until STOP POLLING.
 * Tests and the start turn, shake, tap or reboot a cube, and plug the dongle in or unplug it.
 * A face is encoded as its number (1 to 6), and RSSI as its magnitude.
 */
package com.i3.imoconnect2.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class Dongle {
    private static final Map<String, Dongle> PLUGGED = new ConcurrentHashMap<>();
    private static final int POLL_INTERVAL_MS = 300;

    public static class Cube {
        public final String mac;
        public volatile int face;
        public volatile int battery;
        public volatile int rssi;
        public volatile int steps;
        volatile int event;
        volatile int powerOn;
        volatile int shakes;
        volatile int taps;
        volatile int motions;

        public Cube(String mac, int face, int battery, int rssi) {
            this.mac = mac;
            this.face = face;
            this.battery = battery;
            this.rssi = rssi;
        }

        public void shake() {
            event = 0x80;
            shakes = (shakes + 1) & 0x0F;
        }

        public void tap(int count) {
            event = count & 0x03;
            taps = (taps + 1) & 0x0F;
        }

        public void move() {
            event = 0x40;
            motions = (motions + 1) & 0x0F;
        }

        public void reboot() {
            powerOn = (powerOn + 1) & 0x0F;
        }
    }

    public final List<Cube> cubes = new CopyOnWriteArrayList<>();
    /** index to MAC of the paired cubes */
    public final Map<Integer, String> paired = new ConcurrentHashMap<>();
    /** index to the 18 colour bytes (six RGB) last set */
    public final Map<Integer, byte[]> colors = new ConcurrentHashMap<>();
    /** every frame the app wrote, as hex */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final UsbManager usbManager;
    private final UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private volatile boolean polling;
    /** a hung dongle: it still takes frames but answers none and sends nothing */
    public volatile boolean mute;

    public Dongle(Context context, String name) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        device = new UsbDevice.Builder(name, 1027, 24597, 0, 0, 0, "Stand-in", "Radio dongle", "1.0",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
    }

    /** A dongle with three cubes in range, lying on faces 1, 2 and 3. */
    public static Dongle withCubes(Context context, String name) {
        Dongle dongle = new Dongle(context, name);
        dongle.cubes.add(new Cube("A1B2C3D4E5F6", 1, 90, 40));
        dongle.cubes.add(new Cube("A1B2C3D4E5F7", 2, 80, 50));
        dongle.cubes.add(new Cube("A1B2C3D4E5F8", 3, 70, 60));
        return dongle;
    }

    public Cube cube(String mac) {
        for (Cube cube : cubes) {
            if (cube.mac.equals(mac)) return cube;
        }
        return null;
    }

    /** Plugged in with the user's permission already given, or not yet. */
    public void plugIn(boolean permission) {
        PLUGGED.put(device.getDeviceName(), this);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    }

    /** Gone from the bus: the app's pending read fails, and the dongle forgets its pairing. */
    public void unplug() {
        PLUGGED.remove(device.getDeviceName());
        shadowOf(usbManager).removeUsbDevice(device);
        UsbDeviceConnection old = connection;
        connection = null;
        polling = false;
        paired.clear();
        colors.clear();
        if (old != null) {
            try {
                old.requestWait().close();
            } catch (RuntimeException noReadPending) {
            }
        }
    }

    /** Sends raw bytes to the app, as a dongle out of order would. */
    public void inject(byte[] data) {
        UsbDeviceConnection current = connection;
        if (current != null) send(current, data);
    }

    /** Called by DongleUsbManager when the app opens a device. */
    static void opened(UsbDevice device, UsbDeviceConnection connection) {
        Dongle dongle = PLUGGED.get(device.getDeviceName());
        if (dongle == null) return;
        dongle.connection = connection;
        Thread thread = new Thread(() -> dongle.serve(connection), "dongle " + device.getDeviceName());
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(UsbDeviceConnection served) {
        InputStream in = null;
        long nextPoll = 0;
        while (connection == served) {
            try {
                if (in == null) {
                    in = shadowOf(served).getOutgoingDataStream();
                    // Robolectric has no pipe (NullPointerException) until the app claims the interface
                    in.available();
                }
                if (in.available() > 0) {
                    answer(served, in);
                    nextPoll = System.nanoTime() + POLL_INTERVAL_MS * 1000000L;
                } else if (polling && !mute && System.nanoTime() >= nextPoll) {
                    send(served, pollRecords());
                    nextPoll = System.nanoTime() + POLL_INTERVAL_MS * 1000000L;
                } else {
                    Thread.sleep(5);
                }
            } catch (NullPointerException notClaimed) {
                in = null;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            } catch (IOException | InterruptedException closed) {
                return;
            }
        }
    }

    private static int payloadLength(int command) {
        switch (command) {
            case 0x00: return 0;  // INIT
            case 0x01: return 1;  // SCAN <group>
            case 0x02: return 7;  // PAIR <index> <mac>
            case 0x03: return 1;  // POLLING <on>
            case 0x05: return 19; // SET_INDEX_COLOR <index> <6 x RGB>
            case 0x06: return 1;  // UNPAIR <index or FF>
            default: return -1;
        }
    }

    private void answer(UsbDeviceConnection served, InputStream in) throws IOException {
        // bytes out of step are skipped up to the next frame start
        if (in.read() != 0x50) return;
        int command = in.read();
        int length = payloadLength(command);
        if (length < 0) return;
        byte[] frame = new byte[length + 3];
        frame[0] = 0x50;
        frame[1] = (byte) command;
        for (int i = 2; i < frame.length; i++) {
            frame[i] = (byte) in.read();
        }
        received.add(hex(frame, 0, frame.length));
        // a broken frame gets no answer, as the app then times out and sends it again
        if (xor(frame, frame.length) != 0 || mute) return;
        int index = frame[2] & 0xFF;
        byte[] reply;
        switch (command) {
            case 0x00:
                reply = frame(0x80, 1, 12);
                break;
            case 0x01:
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                for (Cube cube : cubes) {
                    byte[] mac = bytes(cube.mac);
                    records.write(frame(0x81, mac[0], mac[1], mac[2], mac[3], mac[4], mac[5], cube.rssi));
                }
                // the short end frame closes the list
                records.write(frame(0x81));
                reply = records.toByteArray();
                break;
            case 0x02:
                String mac = hex(frame, 3, 9);
                paired.put(index, mac);
                // a cube in range answers with its firmware version, 2.3
                reply = cube(mac) == null ? frame(0x82) : frame(0x82, 2, 3);
                break;
            case 0x03:
                polling = index == 1;
                byte[] now = pollRecords();
                reply = polling && now.length > 0 ? now : frame(0x83);
                break;
            case 0x05:
                byte[] rgb = new byte[18];
                System.arraycopy(frame, 3, rgb, 0, 18);
                colors.put(index, rgb);
                reply = frame(0x85);
                break;
            default:
                if (index == 0xFF) paired.clear();
                else paired.remove(index);
                reply = frame(0x86);
                break;
        }
        send(served, reply);
    }

    private byte[] pollRecords() {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> entry : new TreeMap<>(paired).entrySet()) {
            Cube cube = cube(entry.getValue());
            if (cube == null) continue;
            records.write(frame(0x83, entry.getKey(), cube.face, cube.event, cube.steps >> 8, cube.steps,
                    cube.battery, 25, (cube.powerOn << 4) | cube.shakes, (cube.motions << 4) | cube.taps,
                    cube.rssi), 0, 13);
        }
        return records.toByteArray();
    }

    private void send(UsbDeviceConnection served, byte[] data) {
        try {
            shadowOf(served).writeIncomingData(data);
            // Robolectric's pipe wakes a waiting reader only on flush, otherwise a second later
            PipedOutputStream pipe = ReflectionHelpers.getField(Shadow.extract(served.requestWait()), "incomingDataPipedOutputStream");
            pipe.flush();
        } catch (IllegalStateException | IOException portClosed) {
        }
    }

    /** 55 <command> <payload> <xor> */
    public static byte[] frame(int command, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = 0x55;
        frame[1] = (byte) command;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 2] = (byte) payload[i];
        }
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    private static byte xor(byte[] data, int length) {
        byte xor = 0;
        for (int i = 0; i < length; i++) {
            xor ^= data[i];
        }
        return xor;
    }

    private static String hex(byte[] data, int start, int end) {
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < end; i++) {
            hex.append(String.format("%02X", data[i]));
        }
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
