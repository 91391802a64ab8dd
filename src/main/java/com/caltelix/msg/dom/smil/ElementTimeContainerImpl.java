/*
 * Abstract base for SMIL time containers that only passes the element to ElementTimeImpl.
 */
package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.ElementTimeContainer;
import org.w3c.dom.smil.SMILElement;

public abstract class ElementTimeContainerImpl extends ElementTimeImpl
        implements ElementTimeContainer {

    ElementTimeContainerImpl(SMILElement element) {
        super(element);
    }

}
