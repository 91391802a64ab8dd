/*
 * Reads and writes SMS backup files as XML. parse runs a SAX parser over a stream with a fresh
 * SmsBackupContentHandler and returns its items. write serializes a whole list as an SMS_LIST
 * document with XmlSerializer, while writeIncrease adds items to an existing file by overwriting
 * its closing tag in place. Both writers emit the same ten child elements per SMS in the same
 * order, with the body in CDATA, so the handler reads either output the same way.
 */
package com.caltelix.msg.backup;

import android.text.TextUtils;
import android.util.Xml;

import com.caltelix.msg.common.CommonLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class SmsBackupParser {
    private SAXParser mParser;
    private SmsBackupContentHandler mContentHandler;

    public SmsBackupParser() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Validation defaults on only when the factory's class name starts with org.apache.xerces.
        // and the Validating property is unset. The NotValidating system property forces it off
        // either way.
        String xmlValidation = System.getProperty(
            "org.mortbay.xml.XmlParser.Validating",
            factory.getClass().toString().startsWith( "org.apache.xerces.")?"true":"false");
        boolean validate = Boolean.getBoolean("org.mortbay.xml.XmlParser.NotValidating");
        setValidating(!validate && Boolean.valueOf(xmlValidation).booleanValue());
    }

    /**
     * Replaces the parser with one built for the given mode: namespaces follow the flag and
     * namespace-prefixes take its opposite. A failure of the schema feature is only printed, while
     * any other setup failure becomes an Error.
     */
    public void setValidating(boolean validating) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(validating);
            mParser = factory.newSAXParser();

            if (validating) {
                try {
                    mParser.getXMLReader().setFeature("http://apache.org/xml/features/validation/schema", validating);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mParser.getXMLReader().setFeature("http://xml.org/sax/features/validation", validating);
            mParser.getXMLReader().setFeature("http://xml.org/sax/features/namespaces", validating);
            mParser.getXMLReader().setFeature("http://xml.org/sax/features/namespace-prefixes", !validating);

            // Backup files are untrusted input: do not resolve external entities
            try {
                mParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                mParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }
    
    /**
     * Returns null rather than throwing when the stream is malformed or reading fails, so callers
     * must check. Because smsItems is assigned only after parse completes, a partial list is never
     * returned.
     */
    public ArrayList<SmsItem> parse(InputStream in) throws java.io.IOException  {
    	ArrayList<SmsItem> smsItems = null;
    	try {
			// A new handler per call keeps items from earlier parses out of the result.
			mContentHandler = new SmsBackupContentHandler();
			mParser.parse(new InputSource(in), mContentHandler);
			smsItems = mContentHandler.getSmsItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return smsItems;
    }
    
    /**
     * Creates or truncates outFile, and null or empty fields become empty elements. sync flushes,
     * syncs and closes the stream at the end.
     */
    public void write(File outFile, ArrayList<SmsItem> smsItems) throws java.io.IOException {

		FileOutputStream fos = new FileOutputStream(outFile);
		XmlSerializer xmlSerializer = Xml.newSerializer();
		xmlSerializer.setOutput(fos, "UTF-8");
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag("", "SMS_LIST");
		
		for (SmsItem item : smsItems) {
			xmlSerializer.startTag("", "SMS");
			

            createElement(xmlSerializer, "address", item.mAddress);
            // The body goes through CommonLib.removeBadXMLChar into a CDATA section, while the
            // other fields are escaped by the serializer's text.
            createCdsectElement(xmlSerializer, "body", item.mBody);
            createElement(xmlSerializer, "date", item.mDate);
            createElement(xmlSerializer, "protocol", item.mProtocol);
            createElement(xmlSerializer, "read", item.mRead);
            createElement(xmlSerializer, "status", item.mStatus);
            createElement(xmlSerializer, "subject", item.mSubject);
            createElement(xmlSerializer, "type", item.mType);
            createElement(xmlSerializer, "name", item.mName);
            createElement(xmlSerializer, "group", item.mGroup);
            
            xmlSerializer.endTag("", "SMS");
		}
		
		xmlSerializer.endTag("", "SMS_LIST");
		xmlSerializer.endDocument();
		xmlSerializer.flush();

		sync(fos);
    }

    /***
     * 写入增加到短信备份文件中
     * @param outFile:备份文件
     * @param smsItems：新增加的短信
     * @throws IOException
     */
	public void writeIncrease(File outFile, ArrayList<SmsItem> smsItems) throws java.io.IOException {
		// The file must end with exactly the 11 bytes of </SMS_LIST>. The seek to length minus 11
		// lands on that tag, the new SMS elements overwrite it, and the buffer supplies a fresh
		// closing tag. A trailing byte after the tag, such as a newline, would shift where the
		// text lands.
		StringBuffer sb = new StringBuffer();
		for (SmsItem item : smsItems) {
			sb.append("<SMS>");
			sb.append(stringAppend("address", item.mAddress));
			sb.append(stringAppendBody("body", item.mBody));
			sb.append(stringAppend("date", item.mDate));
			sb.append(stringAppend("protocol", item.mProtocol));
			sb.append(stringAppend("read", item.mRead));
			sb.append(stringAppend("status", item.mStatus));
			sb.append(stringAppend("subject", item.mSubject));
			sb.append(stringAppend("type", item.mType));
			sb.append(stringAppend("name", item.mName));
			sb.append(stringAppend("group", item.mGroup));
			sb.append("</SMS>");
		}
		sb.append("</SMS_LIST>");
		
		RandomAccessFile raf = new RandomAccessFile(outFile, "rw");

        long sourceLength = raf.length();
        // For example, in a 500-byte file the new text is written from byte 489 onward.
        raf.seek(sourceLength - 11);

        raf.write(sb.toString().getBytes());
        raf.close();
	}
 
	
	/**
	 * Non-empty content is HTML-escaped between open and close tags. Null or empty content returns
	 * a self-closing tag such as "<read />", and the opening tag already in the buffer is dropped.
	 */
	private CharSequence stringAppend(String tag, String content){
		StringBuffer sb = new StringBuffer();
		sb.append("<" + tag + ">");
		if(!TextUtils.isEmpty(content)){
			sb.append(TextUtils.htmlEncode(content));
			sb.append("</" + tag + ">");
		}else{
			return "<" + tag + " />";
		}
		return sb;
	}
	/**
	 * For example, body "a]]>b" gives "<body><![CDATA[a]]]]><![CDATA[>b]]></body>", and an empty
	 * body gives "<body></body>".
	 */
	private CharSequence stringAppendBody(String tag, String content){
		StringBuffer sb = new StringBuffer();
		sb.append("<" + tag + ">");
		if(!TextUtils.isEmpty(content)){
			// A "]]>" in the body is split across two CDATA sections so it cannot end the section early.
			sb.append("<![CDATA["+CommonLib.removeBadXMLChar(content).replace("]]>", "]]]]><![CDATA[>")+"]]>");
		}
		sb.append("</" + tag + ">");
		return sb;
	}
	
    private void createElement(XmlSerializer xmlSerializer,String element,String value) throws java.io.IOException{
            xmlSerializer.startTag("", element);
            if(!TextUtils.isEmpty(value)){
                    xmlSerializer.text(value);
            }
            xmlSerializer.endTag("", element);
    }
	private void createCdsectElement(XmlSerializer xmlSerializer,String element,String value) throws java.io.IOException{
		xmlSerializer.startTag("", element);
		if(!TextUtils.isEmpty(value)){
			xmlSerializer.cdsect(CommonLib.removeBadXMLChar(value));
		}
		xmlSerializer.endTag("", element);
	}

	/**
	 * Flushes, forces the bytes to the storage device with FileDescriptor.sync, then closes the
	 * stream. Failures are only printed, so write returns normally even if syncing fails.
	 */
	void sync(FileOutputStream fos) {
		try {
			fos.flush();
			fos.getFD().sync();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
