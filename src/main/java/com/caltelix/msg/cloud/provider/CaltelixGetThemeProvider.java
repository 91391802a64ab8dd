/*
 * Turns a theme-list IQ reply into a CaltelixIQWrapper that carries an EsGetThemes event. parseIQ
 * moves the parser forward until the closing query tag. For each url element it hands the parser
 * to parseThemePreviewItem, which consumes events up to that url's end tag and fills one
 * OnlineThemeMetaInfo from the child elements. Because the helper leaves the parser on the url end
 * tag, the outer loop picks up with the next element.
 */
package com.caltelix.msg.cloud.provider;

import com.caltelix.msg.cloud.Log;
import com.caltelix.msg.cloud.data.OnlineThemeMetaInfo;
import com.caltelix.msg.cloud.event.EsGetThemes;
import com.caltelix.msg.cloud.packet.CaltelixIQWrapper;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CaltelixGetThemeProvider implements IQProvider {

	public CaltelixGetThemeProvider() {
	}
	
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CaltelixIQWrapper mPQ = new CaltelixIQWrapper();
		EsGetThemes ev = new EsGetThemes();
		boolean done = false;
		parser.toString();
		parser.getEventType();
		while (!done) {
			int eventType1 = parser.next();
			if (eventType1 == XmlPullParser.START_TAG) {
				// Only url elements start an item; other start tags at this level are passed over.
				if (parser.getName().equals("url")) {
					OnlineThemeMetaInfo item = parseThemePreviewItem(parser);
					if (item != null) {
						Log.e("THEME+", item.toString());
						ev.addItem(item);
					}
				}
			}
			else if (eventType1 == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		mPQ.setEvent(ev);

		Log.e("CaltelixGetThemeProvider", ev.toString());
		return mPQ;
	}

	/**
	 * Every child start tag is read with nextText, so children are expected to hold only text.
	 * nextText leaves the parser on that child's end tag, which is why getName still returns the
	 * child's name when the setter is chosen. Child names not listed here are read and ignored.
	 */
	private static OnlineThemeMetaInfo parseThemePreviewItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.getEventType();
		boolean done = false;
		OnlineThemeMetaInfo item = new OnlineThemeMetaInfo();
		while (!done) {
			int eventType1 = parser.next();
			if (eventType1 == XmlPullParser.START_TAG) {
					String text = parser.nextText().trim();

					Log.e("THEME.GET", parser.getName() + "=" + text);

					if ( parser.getName().equals("service"))
					{
						item.setPackageName(text);
					}
					else if ( parser.getName().equals("downloadUrl"))
					{
						item.setDownloadUrl(text);
					}
					else if ( parser.getName().equals("thumbnailsUrl"))
					{
						if (text != null){
							// A space-separated list becomes several URLs: "a.png b.png" adds two
							// entries, and two spaces in a row yield an empty entry between them.
							String []url = text.split(" ");
							for (String x : url)
								item.addThubnailUrl(x);
						}
					}
					else if ( parser.getName().equals("detailPicUrl"))
					{
						if (text != null){
							String []url = text.split(" ");
							for (String x : url)
								item.addSnapshotUrl(x);
						}
					}
					else if ( parser.getName().equals("version"))
					{
						item.setVersionName(text);
					}
					else if ( parser.getName().equals("buildId"))
					{
						// Non-numeric text makes parseInt throw NumberFormatException, which
						// escapes parseIQ.
						item.setBuildId(Integer.parseInt(text));
					}
					else if ( parser.getName().equals("name"))
					{
						item.setDisplayName(text);
					}
				}
				else if (eventType1 == XmlPullParser.END_TAG) {
					if ( parser.getName().equals("url")) {
						done = true;
					}
				}
			}
	 	return item;
	}

}
