package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILRootLayoutElement;
import org.w3c.dom.NodeList;

/** The head's &lt;layout&gt;: a root-layout and the regions. */
public class SmilLayoutElementImpl extends SmilElementImpl implements SMILLayoutElement {

    SmilLayoutElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    /**
     * Searches all descendants, not only direct children; the list is a snapshot.
     */
    public NodeList getRegions() {
        return getElementsByTagName("region");
    }

    /** The root-layout, or null when the layout has none. */
    SMILRootLayoutElement getRootLayout() {
        // The first root-layout in document order wins when there are several.
        NodeList roots = getElementsByTagName("root-layout");
        return roots.getLength() > 0 ? (SMILRootLayoutElement) roots.item(0) : null;
    }
}
