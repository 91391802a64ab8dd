/*
 * Base SMIL element that lower-cases its tag name before handing it to the generic DOM element.
 * getId always returns null and setId ignores its argument.
 */
package com.caltelix.msg.dom.smil;

import com.caltelix.msg.dom.ElementImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILElement;

public class SmilElementImpl extends ElementImpl implements SMILElement {

    SmilElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName.toLowerCase());
    }

    @Override
    public String getId() {
        return null;        // not supported
    }

    @Override
    public void setId(String id) throws DOMException {
    	// not supported
    }

}
