package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(AppTestRunner.class)
public class SmsMessageSenderTest {
    private Context mContext;

    @Before
    public void setUp() {
        PhoneStubs.register();
        mContext = RuntimeEnvironment.getApplication();
        giveSmsService();
    }

    /**
     * SmsManager.getDefault() asks the phone's SMS service for its subscription (divideMessage);
     * Robolectric has none, so the test gives one that answers subscription 1.
     */
    static void giveSmsService() {
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] { ISms.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("asBinder")) {
                            Binder binder = new Binder();
                            binder.attachInterface((IInterface) proxy, ISms.class.getName());
                            return binder;
                        }
                        if (method.getReturnType() == int.class) {
                            return 1;
                        }
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
    }

    private ShadowSmsManager.TextMultipartParams send(String text) throws Exception {
        new SmsMessageSender(mContext, new String[] { "555 0001" }, text, 0).sendMessage(1);
        ShadowSmsManager.TextMultipartParams params =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertNotNull(params);
        return params;
    }

    private int count(Uri box) {
        Cursor c = mContext.getContentResolver().query(box, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void sentMessageReachesSmsManagerAndOnSuccessTheSentBox() throws Exception {
        ShadowSmsManager.TextMultipartParams params = send("hello there");
        assertEquals("5550001", params.getDestinationAddress());
        assertEquals("hello there", params.getParts().get(0));
        assertEquals(1, count(Telephony.Sms.Outbox.CONTENT_URI));

        params.getSentIntents().get(params.getSentIntents().size() - 1)
                .send(mContext, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(Telephony.Sms.Outbox.CONTENT_URI));
        assertEquals(1, count(Telephony.Sms.Sent.CONTENT_URI));
    }

    @Test
    public void failedSendGoesToFailedAndRaisesTheNotification() throws Exception {
        ShadowSmsManager.TextMultipartParams params = send("not going");
        params.getSentIntents().get(params.getSentIntents().size() - 1)
                .send(mContext, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count(Telephony.Sms.CONTENT_URI.buildUpon().appendPath("failed").build()));
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(
                MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID));
    }
}
