/*
 * Drives one LED through a brightness file inside a given directory, reading its first line to
 * tell on from off and writing "0" or "1" to change it. Subclasses bind it to fixed directories as
 * singletons, and reset switches all three off.
 */
package com.caltelix.msg.transaction;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class LedColor {
    private File mFile;

    /**
     * mFile stays null when the directory is missing, is not a directory, or cannot be resolved;
     * isSupported then returns false.
     */
    public LedColor(File ledDir) {
        Log.d("LedColor", "ledBlueDir: " + ledDir);
        if (ledDir.exists() && ledDir.isDirectory()) {
            try {
                mFile = new File(ledDir.getCanonicalFile() + File.separator
                        + "brightness");
                Log.d("LedColor", "mFile: " + mFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isOn() {
        String value = readValue();
        // Any non-empty value other than "0" counts as on, so "255" reads as on.
        if (value != null && value.length() > 0 && !"0".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * Turning off always writes "0"; turning on writes "1" only when the LED is off, so an LED
     * that is already on returns false.
     */
    public boolean setOn(boolean on) {
        if (isSupported()) {
            if(!on) {
                return writeValue("0");
            } else if (!isOn()) {
                return writeValue("1");
            }
        }
        return false;
    }

    private String readValue() {
        String value = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(mFile));
            // An empty file makes readLine return null, and the resulting exception is caught and
            // gives a null value.
            value = br.readLine().trim();
        } catch (Exception ex) {
            value = null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ex) {
            }
        }
        return value;
    }

    private boolean writeValue(String value) {
        boolean success = false;
        FileWriter fw = null;
        try {
            // FileWriter replaces the file contents with the value; any failure yields false.
            fw = new FileWriter(mFile);
            fw.write(value);
            success = true;
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    public boolean isSupported() {
        boolean supported;
        if (mFile != null && mFile.exists() && mFile.canWrite()) {
            supported = true;
        } else {
            supported = false;
        }
        Log.d("LedColor", "isSupported: " + supported);
        return supported;
    }

    /**
     * Calling this creates each singleton on first use.
     */
    public static void reset() {
        LedColorRed.getInstance().setOn(false);
        LedColorGreen.getInstance().setOn(false);
        LedColorBlue.getInstance().setOn(false);
    }
}
