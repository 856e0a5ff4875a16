/*
 * Checks Utils' hex conversions against a USBPort frame and a scan record, and its JSON config
 * storage in the app's private files.
 */
package com.i3.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.i3.imoconnect2.data.USBPort;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void framesAndMacsGoToHexAndBack() {
        // The 10-byte buffer holds the 9 bytes put plus the byte appendCRC adds, the XOR
        // 50^02^01^A1^B2^C3^D4^E5^F6 = 0x44 that ends the stored string.
        ByteBuffer pair = ByteBuffer.allocate(10).put(new byte[]{0x50, 0x02, 0x01});
        pair.put(Utils.HexToByteArr("A1B2C3D4E5F6"));
        byte[] frame = USBPort.appendCRC(pair).array();
        // An empty separator gives one continuous hex string, which HexToByteArr turns back into
        // the same bytes.
        String stored = Utils.byte2String(frame, "");
        assertEquals("500201A1B2C3D4E5F644", stored);
        assertArrayEquals(frame, Utils.HexToByteArr(stored));
        assertEquals("50 02 01 A1", Utils.byte2String(new byte[]{0x50, 0x02, 0x01, (byte) 0xA1}));
        assertEquals("", Utils.byte2String(null));

        byte[] scanRecord = Utils.HexToByteArr("5581A1B2C3D4E5F628EB");
        // Start 2 and end 8 (exclusive) pick six bytes, A1 to F6.
        assertEquals("A1B2C3D4E5F6", Utils.byte2String(scanRecord, 2, 8, ""));
    }

    @Test
    public void jsonConfigIsKeptAndMissingOrBrokenGivesEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An object saved under a file name is read back whole by the same name.
        Utils.saveJSONConfig(context, "group_3.json", new JSONObject().put("A1B2C3D4E5F6", new JSONObject().put("index", 2)));
        assertEquals(2, Utils.readJSONConfig(context, "group_3.json").getJSONObject("A1B2C3D4E5F6").getInt("index"));

        // A missing file and an unparsable one both give an empty object rather than an exception.
        assertEquals(0, Utils.readJSONConfig(context, "group_9.json").length());
        try (FileOutputStream out = context.openFileOutput("mdmGroup.json", Context.MODE_PRIVATE)) {
            out.write("{broken".getBytes());
        }
        assertEquals(0, Utils.readJSONConfig(context, "mdmGroup.json").length());
    }
}
