package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.ElementTimeContainer, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

/** A time element that holds timed children (par, seq). */
public interface ElementTimeContainer extends ElementTime {
}
