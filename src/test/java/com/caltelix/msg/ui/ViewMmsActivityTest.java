/*
 * Builds MMS messages straight into the content provider (a message row, then its addr and part
 * rows), opens each through MessageUtils.viewMms, and starts ViewMmsActivity from the intent that
 * call started. ComposeTests.setUp supplies the context and ComposeTests.nextStarted hands back
 * the started intent, so viewMms has to run before nextStarted. After setup the main looper is
 * idled for 300 ms of its clock, so work the activity posts runs before the views are read. The
 * first test checks a SMIL with a text slide and a picture slide; the second checks the label of a
 * sound part reached only by Content-ID.
 */
package com.caltelix.msg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.R;

import java.io.OutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ViewMmsActivityTest {
    /** A 1x1 GIF of two frames, red then blue, 100 ms each. */
    private static final byte[] GIF = new byte[] {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0,
            0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0,
            0x3b
    };

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ComposeTests.setUp();
    }

    /**
     * Inserts one part under the message's "part" URI, with ct as the content type, cl as the
     * location that the SMIL src refers to, and text as inline text. The returned part Uri lets a
     * caller write binary data to the part afterwards.
     */
    private Uri addPart(Uri mms, String type, String location, String text) {
        ContentValues values = new ContentValues();
        values.put("ct", type);
        values.put("cl", location);
        values.put("text", text);
        return mContext.getContentResolver().insert(Uri.withAppendedPath(mms, "part"), values);
    }

    /** A received MMS whose SMIL has a text slide and a picture (GIF) slide. */
    private Uri addMms() throws Exception {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // The thread id is looked up from the sender's number, so the message joins that number's
        // thread.
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, "5550001"));
        values.put("date", 1000);
        values.put("m_type", 132);
        values.put("sub", "holiday");
        values.put("read", 1);
        // The returned message Uri is the parent that the addr and part inserts below are appended
        // to.
        Uri mms = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        values = new ContentValues();
        values.put("address", "5550001");
        values.put("type", 137);
        resolver.insert(Uri.withAppendedPath(mms, "addr"), values);
        // The Image region spans heights 0 to 320 and the Text region 320 to 480, so text lies
        // below the picture. Each par makes one slide: the first points at text_0.txt, the second
        // at beach.gif, and both are matched by the cl values given below.
        addPart(mms, "application/smil", "smil.xml", "<smil><head><layout>"
                + "<root-layout width=\"320\" height=\"480\"/>"
                + "<region id=\"Image\" top=\"0\" left=\"0\" width=\"320\" height=\"320\"/>"
                + "<region id=\"Text\" top=\"320\" left=\"0\" width=\"320\" height=\"160\"/>"
                + "</layout></head><body>"
                + "<par dur=\"5000ms\"><text src=\"text_0.txt\" region=\"Text\"/></par>"
                + "<par dur=\"5000ms\"><img src=\"beach.gif\" region=\"Image\"/></par>"
                + "</body></smil>");
        addPart(mms, "text/plain", "text_0.txt", "Greetings from the beach");
        // The GIF part is inserted with no text; its bytes go into the part's data through the
        // output stream, and the finally block closes the stream even when the write throws.
        Uri gif = addPart(mms, "image/gif", "beach.gif", null);
        OutputStream out = resolver.openOutputStream(gif);
        try {
            out.write(GIF);
        } finally {
            out.close();
        }
        return mms;
    }

    /** Both slides of the SMIL are shown: the text of the first, the picture of the second. */
    @Test
    public void mmsShowsItsTextSlideAndItsPictureSlide() throws Exception {
        MessageUtils.viewMms(mContext, addMms());
        // The intent that viewMms started is reused here, so the activity opens the same message
        // Uri.
        Intent intent = ComposeTests.nextStarted();
        ViewMmsActivity activity = Robolectric.buildActivity(ViewMmsActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        ViewGroup slides = (ViewGroup) activity.findViewById(R.id.static_view);
        // One child per par of the SMIL.
        assertEquals(2, slides.getChildCount());
        // the Image region is above the Text region, so text goes below the picture
        TextView text = (TextView) slides.getChildAt(0).findViewById(R.id.static_view_text_part_bottom);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Greetings from the beach", text.getText().toString());
        ImageView picture = (ImageView) slides.getChildAt(1).findViewById(R.id.static_view_image_part);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // a frame of the GIF (red or blue), not the missing-picture placeholder
        int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
        // Either colour passes, so the check does not depend on which of the two frames is showing
        // after 300 ms.
        assertTrue(pixel == Color.RED || pixel == Color.BLUE);
    }

    /** A sound part known only by its Content-ID is shown under the slide's source. */
    @Test
    public void soundWithoutLocationOrNameIsLabelledBySource() throws Exception {
        ContentValues values = new ContentValues();
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(mContext, "5550001"));
        values.put("m_type", 132);
        // This message has only a thread and a type, with no date, subject or address row.
        Uri mms = mContext.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        addPart(mms, "application/smil", "smil.xml", "<smil><head><layout/></head><body>"
                + "<par dur=\"5000ms\"><audio src=\"cid:tune\"/></par></body></smil>");
        // The part has only a type and the Content-ID in angle brackets, with no cl or text, so no
        // file name is available as a label.
        values = new ContentValues();
        values.put("ct", "audio/amr");
        values.put("cid", "<tune>");
        mContext.getContentResolver().insert(Uri.withAppendedPath(mms, "part"), values);
        MessageUtils.viewMms(mContext, mms);
        ViewMmsActivity activity = Robolectric.buildActivity(ViewMmsActivity.class,
                ComposeTests.nextStarted()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        TextView name = (TextView) activity.findViewById(R.id.static_view_audio_name);
        // The label is the SMIL src exactly as written, including the "cid:" prefix.
        assertEquals("cid:tune", name.getText().toString());
    }
}
