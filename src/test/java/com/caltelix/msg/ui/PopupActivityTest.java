/*
 * Follows a new SMS from arrival to reply. With SmsObserverService created, an inbox row is added;
 * the activity started in response must be PopupActivity showing the text, its Reply button must
 * start ComposerActivity, and the text typed there must be sent through SmsManager to the sender's
 * number. ComposeTests supplies the setup and each started intent, which the test then builds into
 * an activity by hand. findButton searches a view tree for a button by its label.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;
import com.caltelix.msg.common.SmsObserverService;
import com.caltelix.msg.provider.ProviderTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(AppTestRunner.class)
public class PopupActivityTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ComposeTests.setUp();
    }

    /**
     * Depth-first search by exact label text; the first match in child order wins, and null means
     * no button has that label.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A new SMS raises the popup with its text; Reply opens its thread and the answer is sent. */
    @Test
    public void newSmsRaisesThePopupAndItsReplySends() throws Exception {
        // Created before the row is inserted so that it can react to the new message; it is
        // destroyed at the end of the test.
        ServiceController<SmsObserverService> observer =
                Robolectric.buildService(SmsObserverService.class).create();
        ProviderTests.addSms(Telephony.Sms.Inbox.CONTENT_URI, "5550001", "lunch at noon?",
                System.currentTimeMillis(), 0);

        // Started intents are only recorded, so the popup is built from its intent here, and its
        // component names the class that was asked for.
        Intent popup = ComposeTests.nextStarted();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        TextView body = (TextView) activity.findViewById(R.id.popup_content);
        assertEquals("lunch at noon?", body.getText().toString());

        // Found by the label of R.string.reply, searched from the decor view so it is found
        // wherever the popup lays it out.
        Button reply = findButton(activity.getWindow().getDecorView(), mContext.getString(R.string.reply));
        assertNotNull(reply);
        reply.performClick();
        Intent thread = ComposeTests.nextStarted();
        assertEquals(ComposerActivity.class.getName(), thread.getComponent().getClassName());
        ComposerActivity composer = Robolectric.buildActivity(ComposerActivity.class, thread)
                .setup().get();
        ((EditText) composer.findViewById(R.id.text_editor)).setText("sure");
        composer.findViewById(R.id.send_button).performClick();
        composer.finish();

        // The reply is read back from the shadow SmsManager's last multipart send: it goes to the
        // popup's sender, with the typed text as its first part.
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550001", sent.getDestinationAddress());
        assertEquals("sure", sent.getParts().get(0));
        observer.destroy();
    }
}
