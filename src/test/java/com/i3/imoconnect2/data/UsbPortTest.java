/*
 * Drives USBPort against the Dongle attached to Robolectric's UsbManager: it sends hex frames and
 * collects the decoded replies. Each test plugs devices in, sends through the send helper, and
 * waits until the Dongle's serving thread has recorded frames or replies have arrived. It then
 * checks the device count, the connection state or the retries. The port's own IOResponse adds an
 * entry to lost for each callback that comes while the port is not connected, and that is how
 * release after an unplug is seen.
 */
package com.i3.imoconnect2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.i3.imoconnect2.AppTestBase;
import com.i3.imoconnect2.host.AppStart;
import com.i3.imoconnect2.host.Dongle;
import com.i3.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class UsbPortTest extends AppTestBase {
    /**
     * Concurrent lists, because the port's callbacks fill them while await conditions keep reading
     * them.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();
    final List<byte[]> lost = new CopyOnWriteArrayList<>();
    USBPort port;

    final IOPort.IOResponse reply = new IOPort.IOResponse() {
        @Override
        public String getName() {
            return "test";
        }

        @Override
        public void response(byte[] data, int length) {
            replies.add(Utils.byte2String(data));
        }
    };

    @Before
    public void createPort() {
        port = new USBPort(app, new IOPort.IOResponse() {
            @Override
            public String getName() {
                return "USBPort";
            }

            @Override
            public void response(byte[] data, int length) {
                // Records only callbacks that arrive while disconnected; lostUsbReleasesThePort
                // waits on this.
                if (!port.isConnection()) lost.add(new byte[0]);
            }
        });
    }

    /**
     * retry counts the extra sends after an unanswered first one, so 2 gives three tries in
     * unansweredCommandIsSentAgainThenDropped.
     */
    void send(String hex, int retry) {
        port.send("test", ByteBuffer.wrap(Utils.HexToByteArr(hex)), reply, 0, retry);
    }

    @Test
    public void plainPortDrainsItsQueue() {
        IOPort ioPort = new IOPort();
        ioPort.send("test", ByteBuffer.allocate(3), reply, 0);
        ioPort.send("test", ByteBuffer.allocate(3), reply, 0, 2);
        assertTrue(ioPort.bufferArray.isEmpty());
    }

    @Test
    public void opensTheDongleWritesAFrameAndReadsItsReply() {
        dongle.plugIn(true);
        send("500050", 0);
        await("INIT reply", 3000, () -> replies.size() == 1);
        // The Dongle answers INIT with frame(0x80, 1, 12), whose last byte is the XOR
        // 0x55^0x80^0x01^0x0C = 0xD8.
        assertEquals("55 80 01 0C D8", replies.get(0));
        assertEquals(Collections.singletonList("500050"), dongle.received);
        assertEquals(1, USBPort.DEVICE_COUNT);
        assertTrue(port.isConnection());
    }

    @Test
    public void noDongleOrMoreThanTwoOpensNothing() {
        // With nothing plugged in, the count is zero and the port stays closed.
        send("500050", 0);
        assertEquals(0, USBPort.DEVICE_COUNT);
        assertFalse(port.isConnection());

        Dongle second = new Dongle(app, "/dev/bus/usb/001/003");
        Dongle third = new Dongle(app, "/dev/bus/usb/001/004");
        dongle.plugIn(true);
        second.plugIn(true);
        third.plugIn(true);
        send("500050", 0);
        assertEquals(3, USBPort.DEVICE_COUNT);
        assertFalse(port.isConnection());

        // Two devices are accepted: once one of the three is unplugged, the next send connects.
        third.unplug();
        send("500050", 0);
        assertEquals(2, USBPort.DEVICE_COUNT);
        assertTrue(port.isConnection());
        // Also removes it from UsbManager and from the Dongle's static table of plugged devices.
        second.unplug();
    }

    @Test
    public void withoutPermissionItIsAskedForFirst() {
        // Registered without permission, so the send registers a receiver for
        // ACTION_USB_PERMISSION instead of opening.
        dongle.plugIn(false);
        send("500050", 0);
        assertFalse(port.isConnection());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(USBPort.ACTION_USB_PERMISSION)));

        // addOrUpdateUsbDevice now grants permission, and the next send opens the port.
        dongle.plugIn(true);
        send("500050", 0);
        assertTrue(port.isConnection());
    }

    @Test
    public void unansweredCommandIsSentAgainThenDropped() {
        dongle.plugIn(true);
        // mute keeps the Dongle recording frames but answering none, so POLLING off (50 03 00, XOR
        // 0x53) goes unanswered.
        dongle.mute = true;
        send("50030053", 2);
        send("500050", 0);
        await("three tries, then the next command", 3000, () -> dongle.received.size() == 4);
        assertEquals(3, Collections.frequency(dongle.received, "50030053"));
        assertEquals("500050", dongle.received.get(3));
        // Keeps the looper running so that any late reply would land before the final check.
        AppStart.runLooper(400);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void brokenReplyIsRefusedAndUnaskedFramesGoByCommand() {
        dongle.plugIn(true);
        dongle.mute = true;
        send("50060056", 1);
        await("sent", 3000, () -> dongle.received.size() == 1);
        // 0x55^0x86^0x00 = 0xD3, not 0x00, so the checksum fails; the port refuses the frame and
        // sends the command again.
        dongle.inject(new byte[]{0x55, (byte) 0x86, 0x00});
        await("sent again", 3000, () -> dongle.received.size() == 2);
        assertTrue(replies.isEmpty());
        // A short frame with a correct checksum (55 86 D3) is taken as the UNPAIR reply.
        dongle.inject(Dongle.frame(0x86));
        await("reply", 3000, () -> replies.size() == 1);
        AppStart.runLooper(400);
        // Arrives with no command waiting; the test expects it to reach reply anyway, since its
        // command byte is 0x86 (55 86 07, XOR 0xD4).
        dongle.inject(Dongle.frame(0x86, 7));
        await("frame nobody asked for", 3000, () -> replies.size() == 2);
        assertEquals("55 86 07 D4", replies.get(1));
    }

    @Test
    public void lostUsbReleasesThePort() {
        dongle.plugIn(true);
        send("500050", 0);
        await("open", 3000, () -> replies.size() == 1);
        // Drops entries from before the unplug, so only the release counts.
        lost.clear();
        // unplug closes the pending read on the open connection, so the port's read fails.
        dongle.unplug();
        await("released", 3000, () -> !lost.isEmpty());
        assertFalse(port.isConnection());
        assertNull(port.usbSerialPort);
    }
}
