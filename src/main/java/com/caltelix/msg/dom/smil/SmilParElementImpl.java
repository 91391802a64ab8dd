package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.SMILParElement;

/** A &lt;par&gt;: one slide, whose children are its media objects. */
public class SmilParElementImpl extends SmilElementImpl implements SMILParElement {

    /**
     * Package-private: made by SmilDocumentImpl.createElement for each par tag.
     */
    SmilParElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }
}
