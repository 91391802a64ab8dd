/*
 * Holds a typed log text and renders it as a content element, with the type as an attribute and
 * both values XML-escaped through Smack's StringUtils.
 */
package com.caltelix.msg.cloud.data;

import org.jivesoftware.smack.util.StringUtils;

public class CaltelixLog {
	String mType;
	String mContent;

	public void setContent(String body) {
		this.mContent = body;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();

		sb.append(
				"<content type=\""
						+ StringUtils.escapeForXML(this.mType) + "\">")
				.append("\n")
				.append(StringUtils.escapeForXML(this.mContent))
				.append("</content>");
		return sb.toString();
	}

}
