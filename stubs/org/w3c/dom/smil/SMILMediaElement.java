package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILMediaElement, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

/** A media object of a slide (text, img, video, audio, ref) naming its part by src. */
public interface SMILMediaElement extends ElementTime, SMILElement {
    String getSrc();
}
