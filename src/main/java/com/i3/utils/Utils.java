package com.i3.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Static helpers shared by the app: hex text for logs and frames, JSON config files in private
 * storage, face numbers, and a running-service check.
 */
public class Utils {

    /**
     * Hex bytes separated by spaces, for the log. A null array gives an empty text.
     */
    public static String byte2String(byte[] data) {
        return byte2String(data, " ");
    }

    public static String byte2String(byte[] data, String separator) {
        if (data == null) return "";
        return byte2String(data, 0, data.length, separator);
    }

    /**
     * Two hex digits for each byte from start to end - 1, joined by the separator.
     */
    public static String byte2String(byte[] data, int start, int end, String separator) {
        StringBuilder stringBuilder = new StringBuilder();
        // end is exclusive; an end past data.length throws ArrayIndexOutOfBoundsException.
        for (int i = start; i < end; i++) {
            if (i > start) stringBuilder.append(separator);
            // %02X on a Byte adds 256 to negative values, so (byte) 0xF6 prints "F6" rather than a
            // sign-extended "FFFFFFF6".
            stringBuilder.append(String.format("%02X", data[i]));
        }
        return stringBuilder.toString();
    }

    /**
     * The inverse of byte2String(data, ""): every two hex digits give one byte.
     */
    public static byte[] HexToByteArr(String hex) {
        // An odd length drops the last digit: "A1B" gives one byte, 0xA1. Non-hex digits throw
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // "FF" parses to 255, which the cast turns into (byte) -1.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * The JSON object kept under that name in the app's private files. A missing or unreadable
     * file gives an empty object, never null.
     */
    public static JSONObject readJSONConfig(Context context, String name) {
        try {
            File file = new File(context.getFilesDir(), name);
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    public static void saveJSONConfig(Context context, String name, JSONObject jsonObject) {
        // MODE_PRIVATE replaces the whole file. A failed write is only logged, and the caller is
        // not told.
        try (FileOutputStream outputStream = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            outputStream.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            Log.e("Utils", "saveJSONConfig:" + name + "," + ex.toString());
        }
    }

    /**
     * The face (1 to 6) that a POLLING record's orientation byte names, 0 for any other value.
     */
    public static int convertOri(byte ori) {
        // The byte is signed, so values from 0x80 up are negative and give 0.
        return (ori >= 1 && ori <= 6) ? ori : 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list from being cut short before the service is found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
