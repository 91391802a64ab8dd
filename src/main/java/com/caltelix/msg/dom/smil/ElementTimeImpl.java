package com.caltelix.msg.dom.smil;

import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILElement;

/**
 * Timing part of a SMIL element. The app shows the slides at once, one below the other, so no
 * timing attribute (begin, end, dur) is read; it keeps the element it belongs to.
 */
public abstract class ElementTimeImpl implements ElementTime {
    /**
     * The element this timing belongs to; set once at construction.
     */
    final SMILElement mSmilElement;

    ElementTimeImpl(SMILElement element) {
        mSmilElement = element;
    }
}
