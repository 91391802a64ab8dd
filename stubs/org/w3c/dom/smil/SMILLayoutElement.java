package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILLayoutElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

import org.w3c.dom.NodeList;

/** The head's layout: its region elements. */
public interface SMILLayoutElement extends SMILElement {
    NodeList getRegions();
}
