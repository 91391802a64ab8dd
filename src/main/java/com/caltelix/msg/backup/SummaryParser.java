/*
 * Reads and writes the summary XML for a backup. parse runs a SAX parser with a fresh
 * SummaryContentHandler and returns the SummaryDesc it builds. write prints, line by line, the tag
 * layout the handler reads, with escaped values. Parser setup mirrors SmsBackupParser: the
 * constructor chooses validation from system properties, and setValidating rebuilds the parser.
 */
package com.caltelix.msg.backup;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SummaryParser {
	private SAXParser mParser;
	private SummaryContentHandler mContentHandler;
	/**
	 * Declares UTF-8, and write encodes with the same charset so non-ASCII text is read
	 * back correctly.
	 */
	private String XML_DECLARE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public SummaryParser() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Validation is on by default only for a Xerces factory with the Validating property
		// unset, and off whenever NotValidating is set.
		String xmlValidation = System.getProperty(
				"org.mortbay.xml.XmlParser.Validating", factory.getClass()
						.toString().startsWith("org.apache.xerces.") ? "true"
						: "false");
		boolean validate = Boolean
				.getBoolean("org.mortbay.xml.XmlParser.NotValidating");
		setValidating(!validate
				&& Boolean.valueOf(xmlValidation).booleanValue());
	}

	/**
	 * Namespaces follow the flag and namespace-prefixes the opposite. A failure outside the schema
	 * and external-entity features becomes an Error.
	 */
	public void setValidating(boolean validating) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(validating);
			mParser = factory.newSAXParser();

			if (validating) {
				try {
					mParser.getXMLReader().setFeature(
							"http://apache.org/xml/features/validation/schema",
							validating);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mParser.getXMLReader().setFeature(
					"http://xml.org/sax/features/validation", validating);
			mParser.getXMLReader().setFeature(
					"http://xml.org/sax/features/namespaces", validating);
			mParser.getXMLReader().setFeature(
					"http://xml.org/sax/features/namespace-prefixes",
					!validating);

			// Summary files are untrusted input: do not resolve external entities
			try {
				mParser.getXMLReader().setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				mParser.getXMLReader().setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	/**
	 * Returns null instead of throwing on malformed XML, a read error, or a non-numeric count or
	 * component size.
	 */
	public SummaryDesc parse(InputStream in) throws java.io.IOException {
		SummaryDesc summaryDesc = null;
		try {
			mContentHandler = new SummaryContentHandler();
			mParser.parse(new InputSource(in), mContentHandler);
			summaryDesc = mContentHandler.getSummaryDesc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return summaryDesc;
	}

	public void write(File outFile, SummaryDesc sumDesc) throws IOException {
		// A null file or summary writes nothing. Otherwise the file is created or truncated and
		// written as UTF-8.
		if (outFile == null || sumDesc == null) {
			return;
		}
		Log.d("SummaryParser", "write");
		FileOutputStream fos = new FileOutputStream(outFile);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
		try {
			out.println(XML_DECLARE);
			out.println("<root>");
			// Values are escaped, so '<' or '&' in a field keeps the file readable; null
			// fields are written empty.
			out.println("<sysversion>" + escapeXml(sumDesc.getSysVersion())
					+ "</sysversion>");
			out.println("<name>" + escapeXml(sumDesc.getName()) + "</name>");
			out.println("<description>" + escapeXml(sumDesc.getDescription())
					+ "</description>");
			out.println("<date>" + escapeXml(sumDesc.getDate()) + "</date>");
			out.println("<size>" + escapeXml(sumDesc.getSize()) + "</size>");
			out.println("<backup_dir>" + escapeXml(sumDesc.getBackupDir())
					+ "</backup_dir>");
			out.println("<sms_count>" + sumDesc.getSmsCount() + "</sms_count>");
			out.println("<mms_count>" + sumDesc.getMmsCount() + "</mms_count>");
			out.println("<component_list>");
			ArrayList<SubComponentDesc> list = sumDesc.getSubComponentList();
			for (int i = 0; i < list.size(); i++) {
				SubComponentDesc item = list.get(i);
				out.println("<component name=\"" + escapeXml(item.getName()) + "\" "
						+ "id=\"" + escapeXml(item.getId()) + "\">");
				out.println("<entry>" + escapeXml(item.getEntry()) + "</entry>");
				out.println("<type>" + escapeXml(item.getType()) + "</type>");
				out.println("<version>" + escapeXml(item.getVersion()) + "</version>");
				out.println("<size>" + escapeXml(item.getSize()) + "</size>");
				out.println("<description>" + escapeXml(item.getDescription())
						+ "</description>");
				out.println("</component>");
			}

			out.println("</component_list>");
			out.println("</root>");

			// PrintWriter hides write errors, so checkError after the flush is the only sign that
			// a write failed. It turns that into an IOException before the file is synced.
			out.flush();
			if (out.checkError()) {
				throw new IOException("Failed to write summary: " + outFile.getAbsolutePath());
			}
			Log.w("SummaryParser", "outFile: " + outFile.getAbsolutePath());
			// Flushes and syncs to the device, and leaves closing to the finally block.
			sync(fos);
			Log.d("SummaryParser", "close");
		} finally {
			try {
				fos.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Turns null into an empty string and any other value into its escaped toString, so a date of
	 * 0 is written as "0".
	 */
	private static String escapeXml(Object value) {
		return value == null ? "" : TextUtils.htmlEncode(value.toString());
	}

	/**
	 * Unlike SmsBackupParser.sync, this leaves the stream open, and failures are only printed.
	 */
	void sync(FileOutputStream fos) {
		try {
			fos.flush();
			fos.getFD().sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
