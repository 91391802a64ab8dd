/*
 * Builds a SummaryDesc from a summary XML document during a SAX parse. The state field moves from
 * START to ROOT on root, to COMPONENT_LIST on component_list, and to COMPONENT on each component,
 * stepping back one level as components and the list close. Each child tag that opens records its
 * name in mCurrentTag and clears mText. characters then stores the gathered text in the matching
 * field of the summary or the current component, and that component is added to the summary when
 * its element ends.
 */
package com.caltelix.msg.backup;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SummaryContentHandler extends DefaultHandler {
	protected final int START = 0;
	protected final int ROOT = 1;
	protected final int COMPONENT_LIST = 2;
	protected final int COMPONENT = 3;
	protected int state = START;

	protected String mCurrentTag;

	/**
	 * Holds the text since the current child tag opened, blanks included. Whitespace-only chunks
	 * are appended before the early return, so spacing between chunks survives.
	 */
	private StringBuilder mText = new StringBuilder();

	private SummaryDesc mSummaryDesc;
	private SubComponentDesc mSubComponentDesc;

	public SummaryContentHandler() {
		mSummaryDesc = new SummaryDesc();
	}

	public SummaryDesc getSummaryDesc() {
		return mSummaryDesc;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		switch (state) {
		case START:
			if (qName.equals("root")) {
				state = ROOT;
			}
			break;
		case ROOT:
			if (qName.equals("component_list")) {
				state = COMPONENT_LIST;
			} else {
				mCurrentTag = qName;
				mText.setLength(0);
			}
			break;
		case COMPONENT_LIST:
			if (qName.equals("component")) {
				// A new component is made per element, with its name and id taken from those
				// attributes. getValue gives null for a missing attribute.
				mSubComponentDesc = new SubComponentDesc();
				String componentname = attributes.getValue("name");
				mSubComponentDesc.setName(componentname);

				String id = attributes.getValue("id");
				mSubComponentDesc.setId(id);

				state = COMPONENT;
			}
			break;
		case COMPONENT:
			mCurrentTag = qName;
			mText.setLength(0);
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		switch (state) {
		case COMPONENT_LIST:
			if (qName.equals("component_list")) {
				state = ROOT;
			}
			break;
		case COMPONENT:
			if (qName.equals("component")) {
				mSummaryDesc.addComponent(mSubComponentDesc);
				state = COMPONENT_LIST;
			}
			break;
		}
	}

	@Override
	public void characters(char[] ca, int start, int length)
			throws SAXException {
		mText.append(ca, start, length);
		String param = new String(ca, start, length);
		param = param.trim();
		if (param.equals("\n") || param.equals("")) {
			return;
		}
		// A value can arrive in several chunks (at an entity such as &amp;); the field gets all
		// text gathered since its tag opened.
		param = mText.toString().trim();

		switch (state) {
		case ROOT:
			if (mCurrentTag.equals("sysversion")) {
				mSummaryDesc.setSysVersion(param);
			} else if (mCurrentTag.equals("name")) {
				mSummaryDesc.setName(param);
			} else if (mCurrentTag.equals("description")) {
				mSummaryDesc.setDescription(param);
			} else if (mCurrentTag.equals("date")) {
				// A date that is not a number is ignored and keeps the previous value, which is 0
				// for a new summary.
				try {
					mSummaryDesc.setDate(Long.parseLong(param));
				} catch (Exception ex) {
				}
			} else if (mCurrentTag.equals("size")) {
				mSummaryDesc.setSize(param);
			} else if (mCurrentTag.equals("backup_dir")) {
				mSummaryDesc.setBackupDir(param);
			} else if (mCurrentTag.equals("sms_count")) {
				// A non-numeric count, or a non-numeric component size further down, throws
				// NumberFormatException and aborts the parse, so SummaryParser.parse returns null.
				mSummaryDesc.setSmsCount(Integer.parseInt(param));
			} else if (mCurrentTag.equals("mms_count")) {
				mSummaryDesc.setMmsCount(Integer.parseInt(param));
			}
			break;
		case COMPONENT:
			if (mCurrentTag.equals("entry")) {
				mSubComponentDesc.setEntry(param);
			} else if (mCurrentTag.equals("version")) {
				mSubComponentDesc.setVersion(param);
			} else if (mCurrentTag.equals("description")) {
				mSubComponentDesc.setDescription(param);
			} else if (mCurrentTag.equals("size")) {
				long size = Long.parseLong(param);
				mSubComponentDesc.setSize(size);
			} else if (mCurrentTag.equals("type")) {
				mSubComponentDesc.setType(param);
			}
			break;
		}
	}
}
