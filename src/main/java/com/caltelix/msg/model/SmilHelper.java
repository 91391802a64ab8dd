/*
 * Turns the body of an MMS into a SMILDocument that lists its slides. getDocument first looks for
 * a part whose content type is application/smil and builds the tree from its XML with a pull
 * parser. When there is no such part, the part has no data, or reading it fails, getDocument
 * builds a document from the parts themselves instead. Either way the result is a
 * SmilDocumentImpl, so each tag gets the element class that SmilDocumentImpl.createElement
 * chooses. The class holds no state and cannot be instantiated.
 */
package com.caltelix.msg.model;

import android.util.Log;
import android.util.Xml;

import com.caltelix.google.android.mms.pdu.PduBody;
import com.caltelix.google.android.mms.pdu.PduPart;
import com.caltelix.msg.dom.smil.SmilDocumentImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the slides of an MMS: its SMIL part (application/smil) parsed into a SMILDocument, or,
 * when the message has no SMIL part or it cannot be read, a document made from the parts, one
 * slide per part.
 */
public class SmilHelper {
    private static final String TAG = "SmilHelper";

    /**
     * Compared case-insensitively against each part's content type.
     */
    private static final String SMIL_TYPE = "application/smil";

    private SmilHelper() {
    }

    public static SMILDocument getDocument(PduBody pb) {
        PduPart smilPart = findSmilPart(pb);
        SMILDocument document = null;
        // A part with no data is handled the same way as a missing SMIL part.
        if (smilPart != null && smilPart.getData() != null) {
            try {
                // Only parse and read errors are caught and logged. They leave document null, so
                // the fallback below builds one.
                document = parse(smilPart.getData());
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Failed to parse the SMIL part: " + e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to read the SMIL part: " + e);
            }
        }
        if (document == null) {
            document = createSmilDocument(pb);
        }
        return document;
    }

    /**
     * Returns the first matching part in body order, or null, and skips parts without a content
     * type. The type bytes are decoded with the platform's default charset before the comparison.
     */
    private static PduPart findSmilPart(PduBody body) {
        int partNum = body.getPartsNum();
        for (int i = 0; i < partNum; i++) {
            PduPart part = body.getPart(i);
            if (part.getContentType() != null
                    && SMIL_TYPE.equalsIgnoreCase(new String(part.getContentType()))) {
                return part;
            }
        }
        return null;
    }

    /** Each XML element becomes the document's element of that tag, with its attributes. */
    private static SMILDocument parse(byte[] smil) throws XmlPullParserException, IOException {
        SmilDocumentImpl document = new SmilDocumentImpl();
        XmlPullParser parser = Xml.newPullParser();
        // With a null encoding, the parser works out the encoding from the input itself.
        parser.setInput(new ByteArrayInputStream(smil), null);
        // current is the node the next element is appended to. It starts at the document, moves
        // down on each start tag and back up on each end tag, so the nesting of the XML becomes
        // the nesting of the tree.
        Node current = document;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only start and end tags are handled; text, comments and other events are skipped, so
            // text inside elements is not kept.
            if (event == XmlPullParser.START_TAG) {
                // createElement lowercases the tag, so <PAR> and <par> get the same element class;
                // attribute names are copied as written.
                Element element = document.createElement(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                current.appendChild(element);
                current = element;
            } else if (event == XmlPullParser.END_TAG) {
                current = current.getParentNode();
            }
            event = parser.next();
        }
        // A part that parses without any element is turned into an exception, so getDocument falls
        // back to building a document from the parts.
        if (document.getDocumentElement() == null) {
            throw new XmlPullParserException("SMIL part without elements");
        }
        return document;
    }

    /**
     * A layout with an "Image" region above a "Text" region, and one slide per part: text,
     * img, video or audio by its content type, named by its content location or name.
     */
    private static SMILDocument createSmilDocument(PduBody pb) {
        SmilDocumentImpl document = new SmilDocumentImpl();
        // getLayout creates the smil, head and layout elements, since the new document is still
        // empty.
        Element layout = document.getLayout();
        Element image = document.createElement("region");
        image.setAttribute("id", "Image");
        image.setAttribute("top", "0");
        layout.appendChild(image);
        Element text = document.createElement("region");
        text.setAttribute("id", "Text");
        // SmilRegionElementImpl.getTop resolves this percentage against the root-layout's height.
        text.setAttribute("top", "70%");
        layout.appendChild(text);

        Element body = document.getBody();
        int partNum = pb.getPartsNum();
        for (int i = 0; i < partNum; i++) {
            PduPart part = pb.getPart(i);
            // A part is skipped, and gets no slide, if it has no content type, has a type outside
            // text, image, video or audio, or has neither a content location nor a name. The SMIL
            // part itself falls in the second group.
            if (part.getContentType() == null) {
                continue;
            }
            String type = new String(part.getContentType()).toLowerCase();
            String tag;
            if (type.startsWith("text/")) {
                tag = "text";
            } else if (type.startsWith("image/")) {
                tag = "img";
            } else if (type.startsWith("video/")) {
                tag = "video";
            } else if (type.startsWith("audio/")) {
                tag = "audio";
            } else {
                continue;
            }
            // The content location is preferred, and the name is used only when the part has no
            // location; either one is decoded with the default charset.
            byte[] name = part.getContentLocation() != null ? part.getContentLocation()
                    : part.getName();
            if (name == null) {
                continue;
            }
            Element media = document.createElement(tag);
            media.setAttribute("src", new String(name));
            // For example, image/jpeg gives an img in the "Image" region and text/plain gives a
            // text in the "Text" region; every media type other than text uses the "Image" region.
            media.setAttribute("region", tag.equals("text") ? "Text" : "Image");
            // Each kept part gets its own par, appended in part order, so the number of slides
            // equals the number of parts kept.
            Element par = document.createElement("par");
            par.appendChild(media);
            body.appendChild(par);
        }
        return document;
    }
}
