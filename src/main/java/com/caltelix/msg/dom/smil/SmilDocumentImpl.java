package com.caltelix.msg.dom.smil;

import com.caltelix.msg.dom.DocumentImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;

/**
 * A SMIL document: &lt;smil&gt; with a &lt;head&gt; holding the &lt;layout&gt; and a
 * &lt;body&gt; of &lt;par&gt; slides. Head, layout and body are made when missing, so a reader
 * always finds them.
 */
public class SmilDocumentImpl extends DocumentImpl implements SMILDocument {

    public SmilDocumentImpl() {
        super();
    }

    /** Each SMIL tag gets the element class that reads its attributes. */
    @Override
    public Element createElement(String tagName) throws DOMException {
        // Tags are lowercased, so "PAR" and "par" get the same class and lowercase lookups such as
        // "head" find them.
        String tag = tagName.toLowerCase();
        if (tag.equals("text") || tag.equals("img") || tag.equals("video")
                || tag.equals("audio")) {
            return new SmilRegionMediaElementImpl(this, tag);
        } else if (tag.equals("ref")) {
            return new SmilRefElementImpl(this, tag);
        } else if (tag.equals("par")) {
            return new SmilParElementImpl(this, tag);
        } else if (tag.equals("layout")) {
            return new SmilLayoutElementImpl(this, tag);
        } else if (tag.equals("root-layout")) {
            return new SmilRootLayoutElementImpl(this, tag);
        } else if (tag.equals("region")) {
            return new SmilRegionElementImpl(this, tag);
        }
        // Any other tag gets the plain SMIL element.
        return new SmilElementImpl(this, tag);
    }

    public SMILLayoutElement getLayout() {
        // Creates smil, head and layout on the way when any of them is missing.
        return (SMILLayoutElement) getOrAddChild(getOrAddChild(getSmil(), "head"), "layout");
    }

    public SMILElement getBody() {
        return (SMILElement) getOrAddChild(getSmil(), "body");
    }

    private Element getSmil() {
        // Whatever element comes first is taken as the root, even when its tag is not smil.
        Element smil = getDocumentElement();
        if (smil == null) {
            smil = createElement("smil");
            appendChild(smil);
        }
        return smil;
    }

    /** The first child element of this tag; a new one is appended when there is none. */
    private Element getOrAddChild(Element parent, String tag) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tag.equals(((Element) child).getTagName())) {
                return (Element) child;
            }
        }
        Element element = createElement(tag);
        if (tag.equals("head")) {
            // head goes first so it precedes a body made earlier.
            parent.insertBefore(element, parent.getFirstChild());
        } else {
            parent.appendChild(element);
        }
        return element;
    }
}
