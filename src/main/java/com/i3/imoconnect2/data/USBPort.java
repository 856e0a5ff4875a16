/*
 * Drives a USB serial adapter as a request and reply link on Android. openPort looks for the
 * device matching the vendor and product IDs and asks for permission if needed; connectDevice then
 * opens it at 460800 baud 8N1 and runs a reader on a single-thread executor. processBuffer sends
 * the queued requests in bufferArray one at a time and arms a 300 ms timer that resends the head
 * until its retries run out. Incoming chunks are gathered on the main looper into dataCached.
 * After 30 ms of silence, runnableDataReceiveTimeout checks the frame's XOR checksum and hands it
 * to the queue head, or, with an empty queue, to the mapResponse listener for its command nibble.
 */
package com.i3.imoconnect2.data;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.i3.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

public class USBPort extends IOPort {

    public static final String ACTION_USB_PERMISSION = "com.amm.USB_PERMISSION";

    /**
     * Only a device reporting both of these IDs is picked by openPort.
     */
    private static final int VENDOR_ID = 1027;
    private static final int PRODUCT_ID = 24597;
    private static int SERIAL_BAUDRATE = 460800;
    /**
     * Used in milliseconds both as the write timeout and as the wait for a reply before
     * processBuffer resends the queue head.
     */
    private static int COMMAND_TIMEOUT = 300;
    /**
     * Number of matching devices seen in the latest openPort scan; reset to zero at the start of
     * each scan.
     */
    public static int DEVICE_COUNT = 0;
    public static int MAX_COUNT=32;

    UsbManager manager = null;
    UsbSerialDriver driver = null;
    UsbSerialPort usbSerialPort = null;
    UsbDeviceConnection usbDeviceConnection = null;
    SerialInputOutputManager serialInputOutputManager = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    Context context = null;



    /**
     * Listeners for frames that arrive while no request is queued, keyed by the low four bits of
     * byte 1 of the last sent request that had a listener; a later request with the same nibble
     * replaces the entry.
     */
    protected Map<Integer, IOData> mapResponse = new HashMap<>();

    IOResponse ioCallback=null;

    /**
     * Milliseconds of silence after the last chunk before the cached bytes are taken as one
     * complete frame.
     */
    private final int DATA_RECEIVE_TIMEOUT=30;
    SerialInputOutputManager.Listener dataListener= new SerialInputOutputManager.Listener() {
        @Override
        public void onNewData(byte[] data) {
            // The reader thread hands each chunk to the main looper, where dataCached is also read
            // and cleared, so no chunk is lost or mixed up between the two threads.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each chunk cancels the pending frame timer so the 30 ms quiet period
                    // restarts, which joins a frame split over several USB reads.
                    handler.removeCallbacks(runnableDataReceiveTimeout);

                    logHelper(Log.DEBUG,"onNewData:"+ Utils.byte2String(data));

                    if(dataCached!=null){
                        byte [] temp=new byte[dataCached.length+data.length];
                        System.arraycopy(dataCached,0,temp,0,dataCached.length);
                        System.arraycopy(data,0,temp,dataCached.length,data.length);
                        dataCached=temp;
                    }else{
                        // With nothing cached, a chunk not starting with the header is dropped, so
                        // stray bytes between frames are skipped; once a frame has begun, every
                        // chunk is appended unchecked.
                        if(data!=null && data.length>0){
                            // a new packet starts with the 0x55 header byte
                            if(data[0]==0x55) dataCached=data;
                        }
                    }

                    handler.postDelayed(runnableDataReceiveTimeout,DATA_RECEIVE_TIMEOUT);
                }
            });
        }

        @Override
        public void onRunError(Exception e) {
            logHelper(Log.ERROR,"onRunError:"+e.toString());
            // Released on the main looper, where the connection fields are used and ioCallback
            // is expected.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseDevice();
                }
            });
        }
    };

    /**
     * Optional tap set by setIoResponse that sees every assembled frame, before its checksum is
     * checked, with index -1.
     */
    IOResponse ioResponse=null;
    /**
     * Bytes of the frame being assembled; null between frames.
     */
    byte[] dataCached=null;

    private Handler handler;

    /**
     * Runs once the line has been quiet for DATA_RECEIVE_TIMEOUT and routes the assembled frame.
     */
    Runnable runnableDataReceiveTimeout = new Runnable() {
        @Override
        public void run() {

            if(dataCached==null) return;
            logHelper(Log.INFO,"runnableDataReceive:"+ Utils.byte2String(dataCached));
            if(ioResponse != null) ioResponse.response(dataCached,-1);
            if(!checkCRC(dataCached)){
                logHelper(Log.WARN,"CRC Error");
            }

            // The frame is copied and the cache cleared so bytes arriving after this point start a
            // new frame.
            byte [] bRecCached = Arrays.copyOf(dataCached,dataCached.length);
            dataCached=null;

            // A pending request means this frame is taken as the reply to the queue head.
            if(bufferArray.size() > 0){
                IOData io;
                io = bufferArray.get(0);

                logHelper(Log.INFO,"runnableDataReceive:"+io.action + Utils.byte2String(bRecCached));

                // RAW_DATA requests get the frame with no length or checksum test and are always
                // removed.
                if (io.action.equalsIgnoreCase("RAW_DATA")) {
                    logHelper(Log.INFO,"runnableDataReceive:ioResponse");
                    if (io.ioResponse != null) {
                        logHelper(Log.INFO,"runnableDataReceive: call ioResponse");
                        io.ioResponse.response(bRecCached, io.index);
                    }
                    bufferArray.remove(0);
                } else if (bRecCached.length >= 3) {

                    // Cancels the resend timer; on a checksum failure the head stays queued, and
                    // the processBuffer posted below resends it, using up one retry.
                    handler.removeCallbacks(runnableTimeout);

                    if (bRecCached != null && bRecCached.length >= 2) {

                        logHelper(Log.INFO, "data:" + Utils.byte2String(bRecCached));
                        logHelper(Log.INFO, "length:" + bRecCached.length);

                        if (checkCRC(bRecCached)) {

                            if (bufferArray.size() > 0) {
                                io = bufferArray.get(0);
                                if(io.ioResponse!=null) io.ioResponse.response(bRecCached, io.index);
                                bufferArray.remove(0);
                            }

                        } else {
                            logHelper(Log.ERROR, "CRC error");
                        }
                    } else {
                        logHelper(Log.ERROR, "bRec.length error");
                    }
                }
            }else {
                if (bRecCached.length > 2) {
                    if (checkCRC(bRecCached)) {

                        if (bRecCached[0] == 0x55) {

                            int command = bRecCached[1] & 0x0f;

                            if (mapResponse != null && mapResponse.containsKey(command)) {
                                IOData io = mapResponse.get(command);
                                if (io.ioResponse != null) {
                                    io.ioResponse.response(bRecCached, io.index);
                                }
                            }

                        }
                    }else{
                        logHelper(Log.ERROR,"CRC error");
                    }
                }
                return;
            }

            dataCached=null;

            // Posted rather than called, so the next request, or the resend of the current one,
            // starts after this handler message ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processBuffer();
                }
            });

        }
    };

    /**
     * The handler is bound to the main looper, so data chunks, the frame and resend timers and the
     * permission cleanup all run there.
     */
    public USBPort(Context context, IOResponse iCallback) {
        TAG = USBPort.class.getSimpleName();
        LoggerFactory.getLogger(TAG);
        this.context = context;
        ioCallback = iCallback;
        handler = new Handler(context.getMainLooper());
    }

    public void setIoResponse(IOResponse ioResponse) {
        this.ioResponse = ioResponse;
    }

    /**
     * The XOR of every byte, the trailing checksum byte included, must be zero: for 55 01 54,
     * 0x55^0x01 is 0x54, and ^0x54 gives 0. An empty array also passes.
     */
    public static boolean checkCRC(byte [] data){
        byte crc=0;
        for(int i=0;i<data.length;i++){
            crc^=data[i];
        }
        return (crc==0);
    }

    /**
     * XORs the bytes from index 0 up to the current position and writes the result at the
     * position, advancing it; for example 55 01 gets 54 appended. The buffer needs at least one
     * free byte or put throws BufferOverflowException.
     */
    public static ByteBuffer appendCRC(ByteBuffer bbArray){
        byte crc=0;
        for(int i=0;i<bbArray.position();i++){
            crc ^= bbArray.get(i);
        }
        bbArray.put(crc);

        return bbArray;
    }

    /**
     * Returns at once while a port is open. The last matching driver in the scan is kept; with no
     * match, or more than two matches, driver is cleared and nothing is opened. Without USB
     * permission it only requests it and returns, leaving the port closed.
     */
    public void openPort() {

        if (usbSerialPort != null) return;

        if (manager == null)
            manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        final List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        UsbSerialDriver fDriver=null;
        UsbDevice fUsbDevice=null;

        Iterator<UsbSerialDriver> iterator = availableDrivers.iterator();
        DEVICE_COUNT=0;
        while (iterator.hasNext()) {
            UsbSerialDriver d = iterator.next();
            UsbDevice usbDevice = d.getDevice();

            logHelper(Log.INFO,"usbDevice=>DeviceName:" + usbDevice.getDeviceName());
            logHelper(Log.INFO,"usbDevice=>getVendorId:" + usbDevice.getVendorId());
            logHelper(Log.INFO,"usbDevice=>getProductId:" + usbDevice.getProductId());

            if (usbDevice.getVendorId() == VENDOR_ID && usbDevice.getProductId() == PRODUCT_ID) {
                logHelper(Log.INFO,"find interface");
                fDriver=d;
                fUsbDevice=usbDevice;
                DEVICE_COUNT++;
            }
        }
        if (fDriver == null) {
            driver=null;
            logHelper(Log.ERROR,"No USB device found");
            return;
        }

        if (driver != fDriver) {

            if(DEVICE_COUNT > 2){
                driver=null;
                logHelper(Log.ERROR,"Multiple USB device found");
                return;
            }

            // The permission reply arrives asynchronously and receiverPermission does not open the
            // port, so a later openPort call, such as the one in processBuffer, connects once
            // permission is held.
            if (!manager.hasPermission(fUsbDevice)) {

                PendingIntent mPermissionIntent;

                mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT| PendingIntent.FLAG_IMMUTABLE);

                manager.requestPermission(fUsbDevice, mPermissionIntent);
                driver=null;
                logHelper(Log.INFO,"init:Permission");

                IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.registerReceiver(receiverPermission, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else
                    context.registerReceiver(receiverPermission, intentFilter);

                return;
            }

            logHelper(Log.INFO,"usbDevice=>ProductName:" + fUsbDevice.getProductName());

            logHelper(Log.INFO,"usbDevice=>SerialNumber:"+fUsbDevice.getSerialNumber());

            driver=fDriver;

            connectDevice();

        }
    }

    /**
     * Handles the permission broadcast only by unregistering itself 500 ms later; exceptions from
     * unregistering, such as when it is already unregistered, are ignored.
     */
    BroadcastReceiver receiverPermission = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        USBPort.this.context.unregisterReceiver(receiverPermission);
                    }catch(Exception ex){};
                }
            },500);
            return;
        }
    };

    /**
     * Stops the reader before closing the port and then the connection, and clears each field so
     * isConnection turns false. ioCallback gets response(null, 0) on every call, even if nothing
     * was open, including the call at the start of connectDevice.
     */
    public void releaseDevice() {
        logHelper(Log.INFO,"releaseDevice");
        if (serialInputOutputManager != null) {
            serialInputOutputManager.stop();
            serialInputOutputManager = null;
        }
        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            usbSerialPort = null;
        }
        if (usbDeviceConnection != null) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
        if(ioCallback!=null){ioCallback.response(null,0);}
    }

    /**
     * Needs manager and driver already set by openPort. It first releases any previous connection,
     * then opens the device, takes its first port, sets 460800 baud, 8 data bits, 1 stop bit and
     * no parity, and starts the reader on the executor. On the failures it catches, the connection
     * fields are left null.
     */
    public void connectDevice() {
        releaseDevice();
        logHelper(Log.INFO,"Open USB Device");
        try {
            usbDeviceConnection = manager.openDevice(driver.getDevice());
        }catch(Exception ex){
            usbDeviceConnection = null;
            logHelper(Log.ERROR,"Open device error:"+ex.toString());
            releaseDevice();
            return;
        }

        List<UsbSerialPort> ports = driver.getPorts();
        if(ports.size()>0) {usbSerialPort = driver.getPorts().get(0);}

        logHelper(Log.INFO,"Open USB Connection");
        if (usbSerialPort == null) {
            logHelper(Log.ERROR,"Cannot find Port");
            releaseDevice();
            return;
        }
        try {
            usbSerialPort.open(usbDeviceConnection);
            usbSerialPort.setParameters(SERIAL_BAUDRATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            serialInputOutputManager=new SerialInputOutputManager(usbSerialPort,dataListener);
            executor.submit(serialInputOutputManager);
        } catch (IOException ex) {
            logHelper(Log.ERROR,"Open device port error:"+ex.toString());
            // The port and the connection are closed, then the fields are cleared, so releaseDevice
            // does not close them again; ioCallback still gets the disconnect signal.
            try {
                usbSerialPort.close();
            } catch (IOException e) {
            }
            usbDeviceConnection.close();
            usbSerialPort = null;
            usbDeviceConnection = null;
            releaseDevice();
            return;
        }
        logHelper(Log.INFO,"Open USB Connection DONE");

    }

    @Override
    protected void processBuffer(){

        logHelper(Log.INFO,"processBuffer:"+bufferArray.size());
        // processData stays true while a send cycle is in progress and is cleared when the queue
        // empties or no connection can be made.
        processData=true;

        //remove event if retry too much
        if(bufferArray.size()>0) {
            IOData dataSend = bufferArray.get(0);
            if (dataSend.retry < 0) bufferArray.remove(0);
        }

        if(bufferArray.size()>0) {
            IOData dataSend = bufferArray.get(0);

            if(dataSend.action.equalsIgnoreCase("COMMAND_DONE")){
                //act on command done
                if(dataSend.ioResponse!=null) dataSend.ioResponse.response(null,dataSend.index);
                bufferArray.remove(0);
            }
        }

        if(bufferArray.size()==0){processData=false;return;}

        if(!isConnection()) openPort();

        // If the port cannot be opened, for example while permission is pending, every queued
        // request is discarded without any response.
        if(!isConnection()){
            bufferArray=new ArrayList<>();
            processData=false;
            return;
        }

        IOData data = bufferArray.get(0);
        // The whole backing array up to its capacity is sent, regardless of the buffer position.
        byte[] byteSend = Arrays.copyOf(data.bufferArray.array(),data.bufferArray.capacity());
        String desc="";
        if(data.ioResponse!=null) desc="("+data.ioResponse.getName()+")";
        String sSend = String.format("RS485Port WRITE %s" + "(%d): %s->%s\r\n", desc,data.retry,data.action, Utils.byte2String(byteSend));

        if(byteSend.length>2){
            // The low four bits of byte 1 register this request's listener for later unsolicited
            // frames with the same nibble.
            int command = byteSend[1]&0x0F;
            if(data.ioResponse!=null) mapResponse.put(command,data);
        }

        logHelper(Log.INFO,sSend);
        // Decremented on every send, so a request with retry 2 is sent at 2, 1 and 0, and the
        // fourth timeout finds -1 and drops it.
        data.retry--;//decrease retry count
        handler.removeCallbacks(runnableTimeout);
        // Partial bytes from an earlier frame are cleared so they are not joined to this reply.
        dataCached=null;
        try {
            logHelper(Log.INFO,"Send:"+ Utils.byte2String(byteSend));
            // Write failures are only logged; the timer below is still armed, so the request is
            // resent until its retries run out.
            usbSerialPort.write(byteSend, COMMAND_TIMEOUT);
        }catch(Exception ex){
            logHelper(Log.ERROR,"usbSerialPort.write:"+ex.toString());
        }
        //set timer
        handler.postDelayed(runnableTimeout,COMMAND_TIMEOUT);

    }

    /**
     * Fires when no frame has ended within COMMAND_TIMEOUT. Both timers are cancelled and partial
     * bytes discarded so a late fragment is not matched to the resend; processBuffer then sends
     * the head again or drops it.
     */
    Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {

            handler.removeCallbacks(runnableDataReceiveTimeout);
            handler.removeCallbacks(runnableTimeout);

            dataCached=null;
            processBuffer();

        }
    };

    /**
     * True while both the connection and the port fields are set; releaseDevice and the failure
     * paths of connectDevice clear them.
     */
    public boolean isConnection(){
        return (usbDeviceConnection!=null && usbSerialPort!=null);
    }

}
