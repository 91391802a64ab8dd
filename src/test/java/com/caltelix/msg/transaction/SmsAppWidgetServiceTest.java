/*
 * Checks that SmsAppWidgetService fills the home-screen widget with the newest inbox message and a
 * position counter, and that ACTION_NEXT_MESSAGE steps on to the older one. Two read inbox rows
 * dated 1000 and 2000 are stored, a widget is created through Robolectric's AppWidgetManager
 * shadow, and the service is started twice, the second time with the next-message action.
 */
package com.caltelix.msg.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;
import com.caltelix.msg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(AppTestRunner.class)
public class SmsAppWidgetServiceTest {
    private static void inbox(Context context, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.READ, 1);
        // Rows are stored already read, so the widget lists them even though they are not new.
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsNewestInboxMessageAndStepsToTheNext() {
        PhoneStubs.register();
        Context context = RuntimeEnvironment.getApplication();
        inbox(context, "5550004", "older news", 1000L);
        inbox(context, "5550005", "latest news", 2000L);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget inflates the provider's layout and returns the id that getViewFor later
        // uses to read the widget's current view.
        int widgetId = widgets.createWidget(SmsAppWidgetProvider.class, R.layout.appwidget_provider);

        ServiceController<SmsAppWidgetService> service = Robolectric.buildService(
                SmsAppWidgetService.class, new Intent(context, SmsAppWidgetService.class));
        service.create().startCommand(0, 1);
        View widget = widgets.getViewFor(widgetId);
        // The row dated 2000 is shown first. The counter reads position/total, so it shows "1/2".
        assertEquals("latest news", text(widget, R.id.message));
        assertEquals("1/2", text(widget, R.id.counter));

        // withIntent swaps in the intent for the next start, here with start id 2. One step on
        // shows the row dated 1000, and the counter reads "2/2".
        service.withIntent(new Intent(SmsAppWidgetService.ACTION_NEXT_MESSAGE)).startCommand(0, 2);
        widget = widgets.getViewFor(widgetId);
        assertEquals("older news", text(widget, R.id.message));
        assertEquals("2/2", text(widget, R.id.counter));
    }
}
