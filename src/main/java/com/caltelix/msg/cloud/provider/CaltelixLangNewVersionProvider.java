/*
 * Turns a language-pack version reply into a CaltelixIQWrapper carrying an EsLanguageVersionCheck
 * with a single LanguageRelease. That release collects the fields found before the closing query
 * tag. For each recognized start tag, one parser.next() and getText() take the value from the
 * event right after the tag. A field that appears twice keeps its last value, and a missing field
 * keeps LanguageRelease's default.
 */
package com.caltelix.msg.cloud.provider;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.data.LanguageRelease;
import com.caltelix.msg.cloud.event.EsLanguageVersionCheck;
import com.caltelix.msg.cloud.packet.CaltelixIQWrapper;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CaltelixLangNewVersionProvider implements IQProvider {

	public CaltelixLangNewVersionProvider() {
	}
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CaltelixIQWrapper mPQ = new CaltelixIQWrapper();
		EsLanguageVersionCheck ev = new EsLanguageVersionCheck("");
		boolean done = false;
		parser.toString();
		parser.getEventType();
		LanguageRelease release= new LanguageRelease();
		while (!done) {
			int eventType1 = parser.next();
			if (eventType1 == XmlPullParser.START_TAG) {
				if ( parser.getName().equals("language"))
				{
					parser.next();
					release.setName(parser.getText());
				}
				else if ( parser.getName().equals("version"))
				{
					parser.next();
					release.setVersion(parser.getText());
				}
				else if ( parser.getName().equals("releaseNote"))
				{
					parser.next();
					release.setReleaseNote(parser.getText());
				}
				else if ( parser.getName().equals("releaseDate"))
				{
					parser.next();
					// releaseDate is parsed as a long and buildId as an int; text that is not a
					// number throws NumberFormatException out of parseIQ.
					release.setReleaseDate(Long.parseLong(parser.getText()));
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
