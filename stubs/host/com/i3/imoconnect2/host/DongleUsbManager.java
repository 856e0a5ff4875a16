/*
 * Host side of the dongle stand-in: Robolectric's UsbManager, which makes a new connection at
 * each openDevice and keeps no list, hands the connection the app opened to the Dongle plugged in
 * under that device. Registered in robolectric.properties.
 */
package com.i3.imoconnect2.host;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class DongleUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Dongle.opened(device, connection);
        return connection;
    }
}
