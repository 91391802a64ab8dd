/*
 * Checks that SmsBackupContentHandler, driven by a standard SAX parser, turns each SMS element
 * inside SMS_LIST into one SmsItem and keeps each child's text in its own field. The parse helper
 * feeds it an in-memory document, and the test checks the count, trimmed text and a missing field.
 */
package com.caltelix.msg.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.caltelix.msg.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SmsBackupContentHandlerTest {

    private static ArrayList<SmsItem> parse(String xml) throws Exception {
        SmsBackupContentHandler handler = new SmsBackupContentHandler();
        // The XML is encoded as UTF-8 bytes so the parser reads the same characters whatever the
        // default charset is. SAX pushes every event during this call, so the handler's items are
        // read only after it returns.
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler);
        return handler.getSmsItems();
    }

    @Test
    public void readsEachSmsOfTheListAndKeepsFieldsApart() throws Exception {
        // The third SMS comes after SMS_LIST closes, so the expected count of 2 shows only SMS
        // inside the list are collected. The body " hello " coming back as "hello" shows the text
        // is trimmed.
        ArrayList<SmsItem> items = parse("<BACKUP><SMS_LIST>"
                + "<SMS><address>5551234</address><body> hello </body><date>1000</date><type>1</type>"
                + "<read>1</read><group>7</group></SMS>"
                + "<SMS><address>5559876</address><date>2000</date><type>2</type></SMS>"
                + "</SMS_LIST><SMS><address>outside</address></SMS></BACKUP>");
        assertEquals(2, items.size());
        assertEquals("5551234", items.get(0).mAddress);
        assertEquals("hello", items.get(0).mBody);
        assertEquals("1000", items.get(0).mDate);
        assertEquals("1", items.get(0).mRead);
        assertEquals("7", items.get(0).mGroup);
        assertEquals("5559876", items.get(1).mAddress);
        assertEquals("2", items.get(1).mType);
        // the second SMS has no body: the first one's text must not leak into it
        assertNull(items.get(1).mBody);
    }
}
