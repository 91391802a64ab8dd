package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILRegionElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

/** A named screen area (id "Image", "Text", ...) of the layout. */
public interface SMILRegionElement extends SMILElement {
    int getTop();
}
