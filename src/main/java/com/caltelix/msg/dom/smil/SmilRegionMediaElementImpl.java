package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.SMILMediaElement;

/**
 * A media object of a slide (text, img, video, audio): its src names the part of the message
 * ("cid:..." or a name/location), its region attribute the layout area it is shown in.
 */
public class SmilRegionMediaElementImpl extends SmilElementImpl implements SMILMediaElement {

    SmilRegionMediaElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    public String getSrc() {
        // Never null: an unset src reads as "".
        return getAttribute("src");
    }
}
