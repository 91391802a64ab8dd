/*
 * Checks the equality that list lookups rely on. CustomUIConfigHeader matches on its file path, so
 * a header read again from the same file is found, while one for another file with the same name
 * and attributes is not. Font matches on its value: a one-argument Font built from the path finds
 * the two-argument entry.
 */
package com.caltelix.msg.customui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.util.Font;

@RunWith(AppTestRunner.class)
public class CustomUIConfigHeaderTest {

    @Test
    public void theManageListFindsTheCurrentConfigByItsFile() {
        ArrayList<CustomUIConfigHeader> list = new ArrayList<CustomUIConfigHeader>();
        list.add(new CustomUIConfigHeader("/files/uiconfigs/1/100.uicfg", "Blue", "1.0", "theme_default", "", 100L));
        list.add(new CustomUIConfigHeader("/files/uiconfigs/1/200.uicfg", "Blue", "1.0", "theme_default", "", 200L));

        // The current config's header is read again from its file: same path, a new object.
        assertEquals(1, list.indexOf(new CustomUIConfigHeader("/files/uiconfigs/1/200.uicfg",
                "Blue", "1.0", "theme_default", "", 200L)));
        // Same name and attributes but another file is another config.
        assertEquals(-1, list.indexOf(new CustomUIConfigHeader("/files/uiconfigs/1/300.uicfg",
                "Blue", "1.0", "theme_default", "", 100L)));
    }

    @Test
    public void theFontPanelFindsASavedFamilyByItsValue() {
        ArrayList<Font> fonts = new ArrayList<Font>();
        fonts.add(new Font("DEFAULT"));
        fonts.add(new Font("Roboto Slab", "/sdcard/fonts/RobotoSlab.ttf"));

        // Index 1 is the Roboto Slab entry. A Font made from the family name alone does not match
        // it, because the name is not the value.
        assertEquals(1, fonts.indexOf(new Font("/sdcard/fonts/RobotoSlab.ttf")));
        assertEquals(-1, fonts.indexOf(new Font("Roboto Slab")));
    }
}
