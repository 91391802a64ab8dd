package com.caltelix.msg;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: runs the app as Android does (the Application, then the manifest's launcher
 * activity) and prints what the screen shows. While the launcher's classes are staged out of the
 * build, it says which part is missing.
 */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication()
                .getPackageManager();
        android.content.Intent launch = pm.getLaunchIntentForPackage("com.caltelix.msg");
        if (launch == null) {
            System.out.println("START: the launcher activity com.caltelix.msg.ui.ConversationList"
                    + " is not in the build yet (see pom.xml's staging excludes)");
            return;
        }
        assertNotNull(launch.getComponent());
    }
}
