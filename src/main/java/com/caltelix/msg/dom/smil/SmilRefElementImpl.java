/*
 * SMIL ref element that takes all its behaviour from SmilRegionMediaElementImpl and adds only the
 * SMILRefElement type.
 */
package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.SMILRefElement;

public class SmilRefElementImpl extends SmilRegionMediaElementImpl 
                              implements SMILRefElement {

    SmilRefElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

}
