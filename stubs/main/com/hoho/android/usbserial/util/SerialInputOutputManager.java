/*
 * Stand-in for SerialInputOutputManager of the usb-serial-for-android library, which no registry
 * here serves: run by an executor, it reads the port until stop() and hands every chunk to the
 * listener, and a read failure to onRunError.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[64];
        try {
            while (running) {
                int length = port.read(buffer);
                if (running && length > 0) listener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            // a read that fails because stop() closed the port is no error
            if (running) listener.onRunError(e);
        }
    }

    public void stop() {
        running = false;
    }
}
