/*
 * Checks SmilHelper.getDocument on MMS bodies loaded through PduPersister from the stubbed phone
 * provider. addMms writes an inbox MMS row and its parts; load reads the message back and builds
 * the SMIL document from its body. One test has no SMIL part, so the helper must build a layout
 * and one slide per part. The other supplies a SMIL part that has no head.
 */
package com.caltelix.msg.model;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;

import com.caltelix.google.android.mms.pdu.MultimediaMessagePdu;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.AppTestRunner;
import com.caltelix.msg.PhoneStubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;

@RunWith(AppTestRunner.class)
public class SmilHelperTest {

    /**
     * Each part is a row under the message's part uri: ct is the content type, cl the content
     * location the slides refer to, and text the body.
     */
    private static void addPart(ContentResolver resolver, Uri mms, String type, String location,
            String text) {
        ContentValues values = new ContentValues();
        values.put("ct", type);
        values.put("cl", location);
        values.put("text", text);
        resolver.insert(Uri.withAppendedPath(mms, "part"), values);
    }

    /**
     * The cast relies on the MMS being stored with m_type 132, the retrieve-conf type that a
     * received message has.
     */
    private static SMILDocument load(Uri mms) throws Exception {
        return SmilHelper.getDocument(((MultimediaMessagePdu) PduPersister
                .getPduPersister(RuntimeEnvironment.getApplication()).load(mms)).getBody());
    }

    /** A received MMS with the given parts (type, location, text), one after the other. */
    private static Uri addMms(String... parts) {
        PhoneStubs.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("thread_id", 1);
        values.put("m_type", 132);
        Uri mms = resolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        // parts is read as consecutive triples of type, location and text, so its length is a
        // multiple of three.
        for (int i = 0; i < parts.length; i += 3) {
            addPart(resolver, mms, parts[i], parts[i + 1], parts[i + 2]);
        }
        return mms;
    }

    /** An MMS without a SMIL part gets one slide per part, pictures above the text. */
    @Test
    public void messageWithoutSmilGetsOneSlidePerPart() throws Exception {
        SMILDocument document = load(addMms("text/plain", "note.txt", "no smil here",
                "image/jpeg", "photo.jpg", null));

        // Two regions, Image at top 0 and Text after it. The helper sets this order even though
        // the text part came first.
        NodeList regions = document.getLayout().getRegions();
        assertEquals(2, regions.getLength());
        assertEquals("Image", ((SMILRegionElement) regions.item(0)).getId());
        assertEquals(0, ((SMILRegionElement) regions.item(0)).getTop());
        assertEquals("Text", ((SMILRegionElement) regions.item(1)).getId());
        NodeList slides = document.getBody().getChildNodes();
        assertEquals(2, slides.getLength());
        // The slides keep the parts' order, text first, even though the image region is placed
        // above.
        String[][] expected = { { "text", "note.txt" }, { "img", "photo.jpg" } };
        for (int i = 0; i < 2; i++) {
            SMILParElement par = (SMILParElement) slides.item(i);
            // Each par holds one media element as its first child; the tag name gives its kind,
            // and src is the part's cl.
            SMILMediaElement media = (SMILMediaElement) par.getFirstChild();
            assertEquals(expected[i][0], ((Element) media).getTagName());
            assertEquals(expected[i][1], media.getSrc());
        }
    }

    /** A SMIL part is read as it is; a head or layout that it lacks is made, without regions. */
    @Test
    public void smilPartIsParsedAndMissingLayoutIsMade() throws Exception {
        SMILDocument document = load(addMms("application/smil", "smil.xml",
                "<smil><body><par><text src=\"text_0.txt\"/></par></body></smil>",
                "text/plain", "text_0.txt", "the text"));

        // The given SMIL has no head, so a layout exists but holds no regions.
        assertEquals(0, document.getLayout().getRegions().getLength());
        NodeList slides = document.getBody().getChildNodes();
        // The body is the parsed one: a single par with the text reference, not one slide per
        // part, which would give two.
        assertEquals(1, slides.getLength());
        SMILMediaElement text = (SMILMediaElement) slides.item(0).getFirstChild();
        assertEquals("text", ((Element) text).getTagName());
        assertEquals("text_0.txt", text.getSrc());
    }
}
