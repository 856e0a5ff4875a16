/*
 * Stand-in for UsbSerialPort of the usb-serial-for-android library, which no registry here
 * serves: a serial port over one interface's bulk endpoints, through Android's USB API. Line
 * settings go out as a CDC SET_LINE_CODING request. Reads take one byte per UsbRequest, since
 * Robolectric's UsbRequest waits for exactly the bytes it asked for.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private UsbDeviceConnection connection;
    private UsbRequest readRequest;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim the interface");
        }
        readRequest = new UsbRequest();
        if (!readRequest.initialize(connection, readEndpoint)) {
            throw new IOException("Could not start reading");
        }
        this.connection = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // stop bits as CDC codes them: 0 is one stop bit
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits - 1), (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 300) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < src.length) {
            throw new IOException("Write failed");
        }
    }

    /**
     * Waits for the next byte from the device and returns the count read (1).
     */
    public int read(byte[] dest) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(dest, 0, 1);
        if (!readRequest.queue(buffer, 1) || connection.requestWait() != readRequest) {
            throw new IOException("Read failed");
        }
        return buffer.position();
    }

    public void close() throws IOException {
        // Closing a port that was never opened or is already closed does nothing here, where the
        // library throws.
        if (readRequest != null) readRequest.close();
        if (connection != null) connection.releaseInterface(usbInterface);
        readRequest = null;
        connection = null;
    }
}
