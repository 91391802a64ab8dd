package org.w3c.dom.smil;

/*
 * Stand-in for the W3C SMIL Boston DOM interface org.w3c.dom.smil.SMILDocument, which no served package
 * holds (the Android platform keeps it internal). Only the members that this app calls or its
 * dom/smil classes implement are declared.
 */

import org.w3c.dom.Document;

/** A SMIL presentation: its layout (from the head) and its body of slides. */
public interface SMILDocument extends Document {
    SMILLayoutElement getLayout();

    SMILElement getBody();
}
