/*
 * Singleton LedColor tied to the green directory under /sys/class/leds, created on first request;
 * getInstance is synchronized so concurrent callers get one instance.
 */
package com.caltelix.msg.transaction;

import java.io.File;

public class LedColorGreen extends LedColor {
    private static LedColorGreen INSTANCE;
    private static File LED_GREEN_DIR = new File("/sys/class/leds" + File.separator + "green");

    private LedColorGreen() {
        super(LED_GREEN_DIR);
    }

    public static synchronized LedColorGreen getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LedColorGreen();
        }
        return INSTANCE;
    }
}
