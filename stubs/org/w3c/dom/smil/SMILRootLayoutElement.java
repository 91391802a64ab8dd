package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILRootLayoutElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

import org.w3c.dom.DOMException;

/** The layout's root area: its size and background colour. */
public interface SMILRootLayoutElement extends SMILElement {
    String getBackgroundColor();

    void setBackgroundColor(String backgroundColor) throws DOMException;

    int getHeight();

    void setHeight(int height) throws DOMException;

    int getWidth();

    void setWidth(int width) throws DOMException;
}
