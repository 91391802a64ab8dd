package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILParElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

/** A slide: a group of media objects played in parallel. */
public interface SMILParElement extends ElementTimeContainer, SMILElement {
}
