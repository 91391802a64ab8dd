/*
 * Singleton LedColor tied to the amber directory under /sys/class/leds, created on first request;
 * getInstance is synchronized so concurrent callers get one instance.
 */
package com.caltelix.msg.transaction;

import java.io.File;

public class LedColorRed extends LedColor {
    private static LedColorRed INSTANCE;
    private static File LED_RED_DIR = new File("/sys/class/leds" + File.separator + "amber");

    private LedColorRed() {
        super(LED_RED_DIR);
    }

    public static synchronized LedColorRed getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LedColorRed();
        }
        return INSTANCE;
    }
}
