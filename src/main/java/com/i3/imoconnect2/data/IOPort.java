/*
 * Queues outgoing requests, each holding an action name, a byte buffer, a response callback and a
 * port, in one shared list, and also writes log messages to both the Android log and an SLF4J
 * logger. Both send overloads append to that list and then call processBuffer only if the
 * processData flag shows no drain is running. processBuffer takes entries off the head one per
 * call, so they leave in the order they were added.
 */
package com.i3.imoconnect2.data;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOPort {
    protected String TAG = IOPort.class.getSimpleName();
    protected Logger LOG = LoggerFactory.getLogger(this.TAG);
    protected List<IOData> bufferArray = new ArrayList<>();
    /**
     * True only while processBuffer is removing an entry; send checks it before starting a drain.
     */
    boolean processData = false;

    public interface IOResponse {
        String getName();

        void response(byte[] data, int length);
    }

    public void send(String action, ByteBuffer bufferArray, IOResponse ioResponse, int port) {
        this.bufferArray.add(new IOData(action, bufferArray, ioResponse, port));
        if (!this.processData) {
            processBuffer();
        }
    }

    /**
     * Stores a retry count on the request; the other overload keeps the constructor's default of
     * 0.
     */
    public void send(String action, ByteBuffer bufferArray, IOResponse ioResponse, int port, int retry) {
        IOData ioData = new IOData(action, bufferArray, ioResponse, port);
        ioData.setRetry(retry);
        this.bufferArray.add(ioData);
        if (!this.processData) {
            processBuffer();
        }
    }

    protected void processBuffer() {
        this.processData = true;
        if (this.bufferArray.size() > 0) {
            // Removing index 0 keeps first-in, first-out order: with A then B queued, A leaves on
            // this call and B on the recursive one.
            this.bufferArray.remove(0);
        }
        this.processData = false;
        // The rest of the queue is drained the same way, until it is empty.
        if (this.bufferArray.size() > 0) processBuffer();
    }

    // nType is one of the android.util.Log priorities
    public void logHelper(int nType, String msg) {
        // SLF4J has no verbose level, so VERBOSE maps to trace. Any other priority, such as
        // Log.ASSERT, is logged nowhere.
        switch (nType) {
            case Log.VERBOSE:
                Log.v(this.TAG, msg);
                this.LOG.trace(msg);
                return;
            case Log.DEBUG:
                Log.d(this.TAG, msg);
                this.LOG.debug(msg);
                return;
            case Log.INFO:
                Log.i(this.TAG, msg);
                this.LOG.info(msg);
                return;
            case Log.WARN:
                Log.w(this.TAG, msg);
                this.LOG.warn(msg);
                return;
            case Log.ERROR:
                Log.e(this.TAG, msg);
                this.LOG.error(msg);
                return;
            default:
                return;
        }
    }

    /**
     * An inner class, so each instance keeps a reference to the IOPort that created it.
     */
    public class IOData {
        String action;
        ByteBuffer bufferArray;
        IOResponse ioResponse;
        int index;
        int retry;

        public IOData(String action, ByteBuffer bufferArray, IOResponse ioResponse, int index) {
            this.action = action;
            this.bufferArray = bufferArray;
            this.ioResponse = ioResponse;
            // The port passed to send is kept here as index.
            this.index = index;
            this.retry = 0;
        }

        public void setRetry(int retry) {
            this.retry = retry;
        }
    }
}
