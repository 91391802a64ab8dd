/*
 * Turns an application version reply into a CaltelixIQWrapper carrying an EsVersionCheck built
 * from one CaltelixRelease. The loop reads fields until the closing query tag, taking each value
 * from the event right after its start tag, so a repeated field keeps its last value.
 */
package com.caltelix.msg.cloud.provider;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.data.CaltelixRelease;
import com.caltelix.msg.cloud.event.EsVersionCheck;
import com.caltelix.msg.cloud.packet.CaltelixIQWrapper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.Base64;
import org.xmlpull.v1.XmlPullParser;

public class CaltelixNewVersionProvider implements IQProvider {

	public CaltelixNewVersionProvider() {
	}
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CaltelixIQWrapper mPQ = new CaltelixIQWrapper();
		EsVersionCheck ev = new EsVersionCheck("");
		boolean done = false;
		parser.toString();
		parser.getEventType();
		CaltelixRelease release= new CaltelixRelease();
		while (!done) {
			int eventType1 = parser.next();
			if (eventType1 == XmlPullParser.START_TAG) {
				if ( parser.getName().equals("version"))
				{
					parser.next();
					release.setVersion(parser.getText());
				}
				else if ( parser.getName().equals("releaseNote"))
				{
					// an empty note has no text to decode
					if (parser.next() == XmlPullParser.TEXT) {
						// The note arrives Base64-encoded; the decoded bytes become a String in
						// the platform default charset.
						release.setReleaseNote( new String(Base64.decode(parser.getText()) ));
					}
				}
				else if ( parser.getName().equals("URL"))
				{
					parser.next();
					release.setUrl(parser.getText());
				}
				else if ( parser.getName().equals("buildId"))
				{
					parser.next();
					release.setBuildId(Integer.parseInt(parser.getText()));
				}
				else if ( parser.getName().equals("versionType"))
				{
					parser.next();
					// versionType and buildId must be integer text, or parseInt throws
					// NumberFormatException out of parseIQ.
					release.setType( Integer.parseInt(parser.getText() ));
				}
			}
			else if (eventType1 == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		ev.setRelease(release);
		mPQ.setEvent(ev);

		Log.e("CaltelixNewVersionProvider", ev.toString());
		return mPQ;
	}

}
