/*
 * Root-layout SMIL element that keeps its background colour, width and height as attributes. It
 * writes sizes with a px suffix and reads them back as whole pixels.
 */
package com.caltelix.msg.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILRootLayoutElement;

public class SmilRootLayoutElementImpl extends SmilElementImpl implements
		SMILRootLayoutElement {

	SmilRootLayoutElementImpl(SmilDocumentImpl owner, String tagName) {
		super(owner, tagName);
	}

	@Override
	public String getBackgroundColor() {
		return this.getAttribute("backgroundColor");
	}

	@Override
	public int getHeight() {
		String value = this.getAttribute("height");
		return parseAbsoluteLength(value);
	}

	@Override
	public int getWidth() {
		String value = this.getAttribute("width");
		return parseAbsoluteLength(value);
	}

	@Override
	public void setBackgroundColor(String backgroundColor) throws DOMException {
		this.setAttribute("backgroundColor", backgroundColor);
	}

	@Override
	public void setHeight(int height) throws DOMException {
		// Round trip example: setHeight(240) stores "240px", which getHeight parses back to 240.
		this.setAttribute("height", String.valueOf(height) + "px");
	}

	@Override
	public void setWidth(int width) throws DOMException {
		this.setAttribute("width", String.valueOf(width) + "px");
	}

	/**
	 * Cuts the text at the first "px" when it ends in px, then parses the rest. "320px" gives 320,
	 * while "100%" or an empty string gives 0. The argument must be non-null because endsWith is
	 * called on it first.
	 */
	private int parseAbsoluteLength(String s) {
		int pixelLength = 0;
		if (s.endsWith("px")) {
			s = s.substring(0, s.indexOf("px"));
		}
		try {
			pixelLength = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// malformed length, fall back to 0
		}
		return pixelLength;
	}

}
