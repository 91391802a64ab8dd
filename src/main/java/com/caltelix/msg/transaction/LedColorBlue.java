/*
 * Singleton LedColor tied to the blue directory under /sys/class/leds, created on first request;
 * getInstance is synchronized so concurrent callers get one instance.
 */
package com.caltelix.msg.transaction;

import java.io.File;

public class LedColorBlue extends LedColor {
    private static LedColorBlue INSTANCE;
    private static File LED_BLUE_DIR = new File("/sys/class/leds" + File.separator + "blue");

    private LedColorBlue() {
        super(LED_BLUE_DIR);
    }

    public static synchronized LedColorBlue getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LedColorBlue();
        }
        return INSTANCE;
    }
}
