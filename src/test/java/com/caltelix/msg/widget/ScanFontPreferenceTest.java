/*
 * Checks that ScanFontPreference.scan walks a temporary storage root and counts the font files it
 * finds, including one in a subfolder and one with an upper-case .OTF ending, while skipping a
 * text file. It then checks that those files are stored as the sdcard font package and that the
 * system package stays first in the package list.
 */
package com.caltelix.msg.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.util.Font;
import com.caltelix.msg.util.FontPackage;

@RunWith(AppTestRunner.class)
public class ScanFontPreferenceTest {

    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();

    @Test
    public void fontFilesFoundOnTheStorageBecomeTheScannedFontPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mStorage.newFolder("fonts", "more");
        File serif = mStorage.newFile("fonts/Gentium.ttf");
        mStorage.newFile("fonts/more/Mono.OTF");
        mStorage.newFile("fonts/readme.txt");

        // Two of the three files count, Gentium.ttf and more/Mono.OTF, while readme.txt is left
        // out.
        assertEquals(2, ScanFontPreference.scan(context, mStorage.getRoot()));

        ArrayList<Font> fonts = FontPackage.getFontListByPkg(context, "sdcard");
        assertEquals(2, fonts.size());
        // The font is looked up by its absolute path through indexOf, so the order the scan stored
        // the fonts in doesn't matter.
        Font gentium = fonts.get(fonts.indexOf(new Font(serif.getAbsolutePath())));
        assertEquals("Gentium", gentium.getName());
        // The built-in package is still offered first.
        assertEquals("system", FontPackage.getFontPackageList(context).get(0).getValue());
    }
}
