package com.caltelix.msg.backup;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX state machine: 0 outside the list, 1 inside MMS_LIST, 2 inside one MMS element; only field
 * text in state 2 is kept.
 */
public class MmsBackupContentHandler extends DefaultHandler {
    private ArrayList<MmsItem> mMmsItems = new ArrayList<MmsItem>();

    protected int state = 0;

    protected String mCurrentTag = null;

    private StringBuilder mText = new StringBuilder();

    private MmsItem mMmsItem = null;

    public ArrayList<MmsItem> getMmsItems() {
        return mMmsItems;
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        switch (state) {
        case 1: {
            if (qName.equals("MMS")) {
                // A fresh item per MMS element keeps fields from one message out of the next.
                mMmsItem = new MmsItem();
                state = 2;
            }
            break;
        }
        case 0: {
            if (qName.equals("MMS_LIST")) {
                state = 1;
            }
            break;
        }
        case 2: {
            // Any child tag is remembered so the next text event knows which field it fills;
            // nested tags are not tracked.
            mCurrentTag = qName;
            mText.setLength(0);
            break;
        }
        default:
            break;
        }
    }

    /*
     * Event Handler: called at end of element. Here we detect the closing tags
     * and revert to the previous state.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        switch (state) {
        case 1: {
            if (qName.equals("MMS_LIST")) {
                state = 0;
            }
            break;
        }
        case 2: {
            if (qName.equals("MMS")) {
                mMmsItems.add(mMmsItem);
                state = 1;
            }
            break;
        }
        default:
            break;
        }
    }


    /*
     * Event Handler for text Here we read the text for the data, within markup
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (state == 2) {
            mText.append(ch, start, length);
        }
        String chars = new String(ch, start, length).trim();
        // Whitespace-only text between tags trims to empty and is ignored, so it never overwrites
        // a field.
        if (chars.equals("\n")) {
            return;
        } else if (chars.equals("")) {
            return;
        }
        Log.d("SmsBackupContentHandler", "mCurrentTag:" + mCurrentTag + "  content:" + chars);
        switch (state) {
            case 2: {
                // Text can arrive split across several calls; the chunks are collected, and each
                // call stores all text gathered so far for the current tag.
                String text = mText.toString().trim();
                if (mCurrentTag.equals("date")) {
                        mMmsItem.mDate = text;
                } else if (mCurrentTag.equals("label_id")) {
                        mMmsItem.mLabelId = text;
                } else if (mCurrentTag.equals("read")) {
                    mMmsItem.mRead = text;
                } else if (mCurrentTag.equals("pdu")) {
                    mMmsItem.mPduFile = text;
                }
                break;
            }
            default:
                break;
        }
    }
}
