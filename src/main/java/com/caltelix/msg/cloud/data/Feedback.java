/*
 * Holds feedback text and a reply email and writes them as two sibling elements with
 * Base64-encoded contents.
 */
package com.caltelix.msg.cloud.data;

import org.jivesoftware.smack.util.Base64;

public class Feedback {
	String mEmail = "";
	String mContent = "";

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();

		// Base64 keeps markup characters in user text from breaking the XML. getBytes uses the
		// platform default charset, which is UTF-8 on Android.
		sb.append("<content>")
				.append(Base64.encodeBytes(mContent.getBytes()))
				.append("</content>")
				.append("<email>")
				.append(Base64.encodeBytes(mEmail.getBytes()))
				.append("</email>");
		return sb.toString();
	}

	@Override
	public String toString() {
		return String.format("(%s :content '%s' :email '%s')", getClass()
				.getSimpleName()
				+ "@" + hashCode(), mContent, mEmail);
	}
}
