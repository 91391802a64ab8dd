/*
 * Turns an SMS backup XML document, fed in by a SAX parser, into a list of SmsItem objects. A
 * three-state machine in the state field tracks nesting: START until SMS_LIST opens, TAG_SMS_LIST
 * between messages, and TAG_SMS inside one SMS, where the name of each child tag is kept in
 * mCurrentTag. Text for address, body, date, type and group is gathered in StringBuffers, which
 * endElement trims into the item and then resets. The other fields are joined straight into the
 * item, untrimmed. An item joins the list when its SMS element closes.
 */
package com.caltelix.msg.backup;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsBackupContentHandler extends DefaultHandler {
	/**
	 * Parse states. Only SMS_LIST and SMS elements change them, and every other element outside an
	 * SMS is ignored.
	 */
	protected final int START = 0;
	protected final int TAG_SMS_LIST = 1;
	protected final int TAG_SMS = 2;
	protected int state = START;

	/**
	 * Name of the latest element opened inside an SMS. It is not cleared when that element ends,
	 * so characters keeps routing later text to it.
	 */
	protected String mCurrentTag;
	
	/**
	 * Item being filled. A new one is made at each SMS start, and the previous one stays in the
	 * list.
	 */
	private SmsItem mSmsItem;
	/**
	 * Per-field buffers that stay null until the field's first non-blank chunk. endElement sets
	 * them back to null, so an empty element leaves the item's field null.
	 */
	private StringBuffer mBody;
	private StringBuffer mAddress;
	private StringBuffer mDate;
	private StringBuffer mType;
	private StringBuffer mGroup;

	private ArrayList<SmsItem> mSmsItems = new ArrayList<SmsItem>();
	
	/**
	 * Returns the handler's own list, not a copy, with items in document order.
	 */
	public ArrayList<SmsItem> getSmsItems() {
		return mSmsItems;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		switch (state) {
		case START:
			if (qName.equals("SMS_LIST")) {
				state = TAG_SMS_LIST;
			}
			break;
		case TAG_SMS_LIST:
			if (qName.equals("SMS")) {
				// A fresh item per SMS keeps the previous message's fields from carrying over.
				mSmsItem = new SmsItem();
				state = TAG_SMS;
			}
			break;
		case TAG_SMS:
			mCurrentTag = qName;
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		switch (state) {
		case TAG_SMS_LIST:
			if (qName.equals("SMS_LIST")) {
				state = START;
			}
			break;
		case TAG_SMS:
			if (qName.equals("SMS")) {
				mSmsItems.add(mSmsItem);
				state = TAG_SMS_LIST;
			} else if (qName.equals("body")) {
				// A buffer is trimmed only once, at its end tag. If the parser delivers " hi ",
				// "&" and " bye ", the buffer holds " hi & bye " and the item gets "hi & bye".
				if (mBody != null) {
					mSmsItem.mBody = mBody.toString().trim();
					
					Log.d("SmsBackupContentHandler", "mCurrentTag:" + mCurrentTag + "  qualifiedName:" + qName
							+ " mBody:" + mBody);
					mBody = null;
				}
			} else if (qName.equals("address")) {
				if (mAddress != null) {
					mSmsItem.mAddress = mAddress.toString().trim();
					
					Log.d("SmsBackupContentHandler", "mCurrentTag:" + mCurrentTag + "  qualifiedName:" + qName
							+ " mAddress:" + mAddress);
					mAddress = null;
					
				}
			} else if (qName.equals("group")) {
				if (mGroup != null) {
					mSmsItem.mGroup = mGroup.toString().trim();
					mGroup = null;
				}
			}else if (qName.equals("type")) {
				if (mType != null) {
					mSmsItem.mType = mType.toString().trim();
					mType = null;
				}
			} else if (qName.equals("date")) {
				if (mDate != null) {
					mSmsItem.mDate = mDate.toString().trim();
					mDate = null;
				}
			}
			break;
		}
	}

	@Override
	public void characters(char[] ca, int start, int length)
			throws SAXException {
		
		String param = new String(ca, start, length);
		// Blank chunks (the layout between tags) are skipped unless they fall inside a body already
		// being buffered; the others keep their blanks, and buffered values are trimmed when their tag ends.
		if (param.trim().length() == 0
				&& !(state == TAG_SMS && "body".equals(mCurrentTag) && mBody != null)) {
			return;
		}
		Log.d("SmsBackupContentHandler", "mCurrentTag:" + mCurrentTag + "  content:" + param);
		switch (state) {
		case TAG_SMS:
			if (mCurrentTag.equals("address")) {
				if (mAddress == null) {
					mAddress = new StringBuffer();
					mAddress.append(param);
				} else {
					mAddress.append(param);
				}
			} else if (mCurrentTag.equals("body")) {
				if (mBody == null) {
					mBody = new StringBuffer();
					mBody.append(param);
				} else {
					mBody.append(param);
				}
			} else if (mCurrentTag.equals("date")) {
				if (mDate == null) {
					mDate = new StringBuffer();
					mDate.append(param);
				} else {
					mDate.append(param);
				}
			} else if (mCurrentTag.equals("protocol")) {
				// Unbuffered fields join their chunks in the item itself.
				mSmsItem.mProtocol = join(mSmsItem.mProtocol, param);
			} else if (mCurrentTag.equals("read")) {
				mSmsItem.mRead = join(mSmsItem.mRead, param);
			} else if (mCurrentTag.equals("status")) {
				mSmsItem.mStatus = join(mSmsItem.mStatus, param);
			} else if (mCurrentTag.equals("subject")) {
				mSmsItem.mSubject = join(mSmsItem.mSubject, param);
			} else if (mCurrentTag.equals("type")) {
				if (mType == null) {
					mType = new StringBuffer();
					mType.append(param);
				} else {
					mType.append(param);
				}
			} else if (mCurrentTag.equals("name")) {
				mSmsItem.mName = join(mSmsItem.mName, param);
			} else if (mCurrentTag.equals("group")) {
				if (mGroup == null) {
					mGroup = new StringBuffer();
					mGroup.append(param);
				} else {
					mGroup.append(param);
				}
			} 
			break;
		}
	}

	/**
	 * Appends a chunk to a field that may still be null. For example, join(null, "1") gives "1"
	 * and join("1", "0") gives "10".
	 */
	private static String join(String value, String chunk) {
		return value == null ? chunk : value + chunk;
	}

}
