/*
 * Converts between a list of MmsItem and the MMS_LIST XML kept in a backup. Reading runs a SAX
 * parser over the stream with a fresh MmsBackupContentHandler, which collects one item per MMS
 * element. Writing uses an XmlSerializer to emit date, read and pdu for each item. For each item
 * it also composes the message's PDU from its URI and saves it beside the XML under the pdu name.
 * The constructor builds the parser once, chooses validation from system properties, and parse
 * reuses it.
 */
package com.caltelix.msg.backup;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.caltelix.google.android.mms.MmsException;
import com.caltelix.google.android.mms.pdu.PduComposer;
import com.caltelix.google.android.mms.pdu.PduPersister;
import com.caltelix.msg.MmsApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the MMS backup list as XML.
 */
public class MmsBackupParser {
    /**
     * Created in setValidating and reused by every parse call.
     */
    private SAXParser mParser;

    private MmsBackupContentHandler mContentHandler;

    public MmsBackupParser() {
        // Create a SAX parser
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Validation is on when the property says so or, with the property unset, when the factory
        // class is a Xerces one; setting NotValidating to true turns it off in either case.
        boolean validating = Boolean.valueOf(
                System.getProperty("org.mortbay.xml.XmlParser.Validating",
                factory.getClass().toString().startsWith("org.apache.xerces.")
                ? "true" : "false")).booleanValue();
        if (Boolean.getBoolean("org.mortbay.xml.XmlParser.NotValidating")) {
            validating = false;
        }
        setValidating(validating);
    }

    /**
     * Builds a new factory and parser on each call; a failure to enable schema validation is only
     * printed, but any other setup failure is rethrown as an Error, which also aborts the
     * constructor.
     */
    public void setValidating(boolean validating) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(validating);
            mParser = factory.newSAXParser();
            if (validating) {
                try {
                    mParser.getXMLReader().setFeature(
                        "http://apache.org/xml/features/validation/schema",
                        validating);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mParser.getXMLReader().setFeature(
                "http://xml.org/sax/features/validation", validating);
            // Namespace processing follows validating, and prefix reporting is set to the
            // opposite.
            mParser.getXMLReader().setFeature(
                "http://xml.org/sax/features/namespaces", validating);
            mParser.getXMLReader().setFeature(
                "http://xml.org/sax/features/namespace-prefixes", !validating);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }

    /**
     * @param in
     *            the XML data to parse
     * @return the parsed <code>MmsItem</code> list, or null if parsing failed
     * @throws java.io.IOException
     *             if <code>in</code> is unreadable
     */
    public ArrayList<MmsItem> parse(InputStream in) throws IOException {
        ArrayList<MmsItem> mmsItems = null;
        try {
            // A new handler on each call keeps items from an earlier parse out of this result.
            mContentHandler = new MmsBackupContentHandler();
            mParser.parse(new InputSource(in), mContentHandler);

            mmsItems = mContentHandler.getMmsItems();
        } catch (Exception e) {
            // Any failure, including a read error on in, is printed and null is returned, so
            // callers must check for null.
            e.printStackTrace();
        }
        return mmsItems;
    }

    /**
     * Write the <code>MmsItem</code> data to a file as XML, and each item's PDU
     * to a file beside it.
     * @param outFile the file the XML is written to
     * @param mmsItems the items to write
     */
    public void write(File outFile, ArrayList<MmsItem> mmsItems) throws IOException {
        FileOutputStream fos = new FileOutputStream(outFile);
        XmlSerializer xmlSerializer = Xml.newSerializer();

        xmlSerializer.setOutput(fos, "UTF-8");
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag("", "MMS_LIST");
        // Items are written in list order; label_id, which the handler reads, is not written here.
        for (MmsItem item : mmsItems) {
            xmlSerializer.startTag("", "MMS");
            createElement(xmlSerializer, "date", item.mDate);
            createElement(xmlSerializer, "read", item.mRead);
            createElement(xmlSerializer, "pdu", item.mPduFile);
            xmlSerializer.endTag("", "MMS");

            // The PDU goes into outFile's folder under the item's pdu name, e.g. .../mms/mms.xml
            // with pdu 1.pdu writes .../mms/1.pdu.
            backupPduFile(outFile.getParent() + File.separator + item.mPduFile, item.mUri);
        }
        xmlSerializer.endTag("", "MMS_LIST");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        // Flushing the serializer only reaches fos; sync then forces the bytes to storage and
        // closes the stream.
        sync(fos);
    }

    /**
     * A null URI, an MmsException from load or compose, or a file error leaves no PDU file, and
     * none of these stops the remaining items.
     */
    private void backupPduFile(String fileName, Uri mmsUri) {
        byte[] mmsPdu = null;
        if (mmsUri != null) {
            try {
                Context context = MmsApp.getApplication().getApplicationContext();
                PduPersister p = PduPersister.getPduPersister(context);
                try {
                    PduComposer composer = new PduComposer(context, p.load(mmsUri));
                    mmsPdu = composer.make();
                } catch (MmsException e) {
                }
                if (mmsPdu != null) {
                    FileOutputStream outputStream = new FileOutputStream(fileName);
                    outputStream.write(mmsPdu);
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty value gives an empty element, which the handler reads back as null because
     * no text arrives.
     */
    private void createElement(XmlSerializer xmlSerializer, String name, String value)
                throws IOException {
        xmlSerializer.startTag("", name);
        if (!TextUtils.isEmpty(value)) {
            xmlSerializer.text(value);
        }
        xmlSerializer.endTag("", name);
    }

    /**
     * getFD().sync() runs after flush so the buffered bytes reach storage before close; errors are
     * printed, not thrown.
     */
    void sync(FileOutputStream f) {
        try {
            f.flush();
            f.getFD().sync();
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
