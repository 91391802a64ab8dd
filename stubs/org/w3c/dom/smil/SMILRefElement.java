package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILRefElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

/** A generic media reference (ref). */
public interface SMILRefElement extends SMILMediaElement {
}
