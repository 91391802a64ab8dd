/*
 * Keeps named font groups in a lazily built static map. The map is seeded with a built-in "system"
 * group of four fonts, then filled from font_package_config.xml in the app's files directory.
 * getFontPackageList and getFontListByPkg load the map on demand. writeXML saves a given map to
 * the file and clears the cache, so the next read reloads it. Each group answers NameValueItem
 * with its label as the name and its package name as the value.
 */
package com.caltelix.msg.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.caltelix.msg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class FontPackage implements NameValueItem{
	/**
	 * Tag and attribute names shared by makeXMLContent and loadPackageFont; changing one alters
	 * the file format for both writing and reading.
	 */
	protected static String XML_NAMESPACE = "";
	protected static String XML_NODE_ROOT = "font_package_list";
	protected static String XML_NODE_PACKAGE = "font_package";
	protected static String XML_ATT_PACKAGE_NAME = "package_name";
	protected static String XML_ATT_PACKAGE_LABEL = "package_label";
	protected static String XML_NODE_FONT = "font";
	protected static String XML_ATT_FONT_NAME = "font_name";
	protected static String XML_ATT_FONT_VALUE = "font_value";
	private String mPackageName;
	private String mPackageLabel;
	/**
	 * Null until loadPackageFont builds it, and null again after a successful writeXML.
	 */
	private static HashMap<String, FontPackage> mPackageMap;
	private ArrayList<Font> mFontList = new ArrayList<Font>();

	public FontPackage(String packageName, String packageLabel, ArrayList<Font> fonts){
		mPackageName = packageName;
		mPackageLabel= packageLabel;
		mFontList = fonts;
	}

	public ArrayList<Font> getFontList(){
		return mFontList;
	}

	/**
	 * The "system" entry goes first, then the rest in HashMap iteration order, which is
	 * unspecified.
	 */
	public static List<NameValueItem> getFontPackageList(Context context){
		loadPackageFont(context);
		ArrayList<NameValueItem> fontPkgList = new ArrayList<NameValueItem>(); 
		Set<Map.Entry<String, FontPackage>> entrys = mPackageMap.entrySet();
		fontPkgList.add(mPackageMap.get("system"));
		for (Map.Entry<String, FontPackage> entry : entrys) {
			if(!"system".equals(entry.getKey())){
				fontPkgList.add((entry.getValue()));
			}
		}
		return fontPkgList;
	}

	public static ArrayList<Font> getFontListByPkg(Context context, String pkgName){
		loadPackageFont(context);
		// Returns null for an unknown name; otherwise returns the package's own list object.
		return mPackageMap.containsKey(pkgName) ? mPackageMap.get(pkgName).getFontList() : null;
	}

	/**
	 * Builds single-argument Fonts from the custom_font_type_list_ch string array without touching
	 * the cached map.
	 */
	public static ArrayList<Font> getFontListByType(Context context){
		String[] mTypeList = context.getResources().getStringArray(R.array.custom_font_type_list_ch);
		ArrayList<Font> type = new ArrayList<Font>();
		for (int i = 0; i < mTypeList.length; i++) {
			Font font = new Font(mTypeList[i]);
			type.add(font);
		}
		return type;
	}


	/**
	 * Afterwards the file holds only packageMap's entries. Returns false on any failure, including
	 * a RuntimeException from makeXMLContent, and the cache is then kept.
	 */
	public static boolean writeXML(Context context,
			HashMap<String, FontPackage> packageMap) {
		boolean result = false;
		try{
			OutputStream os = openConfigFileOutput(context);
			OutputStreamWriter osw = new OutputStreamWriter(os);

			osw.write(makeXMLContent(packageMap));
			osw.close();
			os.close();
			mPackageMap = null;
			result = true;
		}catch(java.io.FileNotFoundException fnfe) {
            fnfe.printStackTrace();
		}catch(java.io.IOException ie) {
            ie.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns at once when the map is cached. Otherwise it seeds "system" and then parses the
	 * file. Synchronized so that concurrent first calls build a single map.
	 */
	private synchronized static HashMap<String, FontPackage> loadPackageFont(Context context) {
		if(null != mPackageMap){
			return mPackageMap;
		}else{
			mPackageMap = new HashMap<String, FontPackage>();
			ArrayList<Font> fonts = new ArrayList<Font>();
			fonts.add(new Font("DEFAULT"));
			fonts.add(new Font("MONOSPACE"));
			fonts.add(new Font("SERIF"));
			fonts.add(new Font("SANS_SERIF"));
			mPackageMap.put("system", new FontPackage("system", "system", fonts));
		}

		// A missing file makes openConfigFileInput return null, and parse then throws. That, and
		// any malformed entry, is only logged, keeping whatever packages were added before the
		// failure.
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			InputStream is = openConfigFileInput(context);
			Document doc =null;
			Element root = null;
			doc = docBuilder.parse(is);
			root = doc.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName(XML_NODE_PACKAGE);
			for(int i=0; i<nodeList.getLength();i++){
				Node packageNode = nodeList.item(i);

				String pkgName = packageNode.getAttributes().getNamedItem(FontPackage.XML_ATT_PACKAGE_NAME).getNodeValue().trim();
				String pkgLabel = packageNode.getAttributes().getNamedItem(FontPackage.XML_ATT_PACKAGE_LABEL).getNodeValue().trim();
				ArrayList<Font> packageFonts = new ArrayList<Font>();

				// Every child node is read as a font element. A node without attributes, such as
				// whitespace text, makes getAttributes null and ends the parse in the catch.
				NodeList fontNodeList = packageNode.getChildNodes();
				for(int j=0; j<fontNodeList.getLength(); j++){
					Node fontNode = fontNodeList.item(j);
					String fontName = fontNode.getAttributes().getNamedItem(FontPackage.XML_ATT_FONT_NAME).getNodeValue().trim();
					String fontValue = fontNode.getAttributes().getNamedItem(FontPackage.XML_ATT_FONT_VALUE).getNodeValue().trim();
					packageFonts.add(new Font(fontName, fontValue));					
				}
				// A package named "system" in the file replaces the built-in one.
				mPackageMap.put(pkgName, new FontPackage(pkgName, pkgLabel, packageFonts));
			}
		} catch(Exception e){
			Log.d("FontPackage", " open file error :" + e.toString() );
		}

		return mPackageMap;
	}

	/**
	 * Map keys become package_name and each package's label becomes package_label. Example: key
	 * "a" with label "Alpha" and a font whose getName is "x" and getValue is "y" yields
	 * <font_package package_name="a" package_label="Alpha"><font font_name="x" font_value="y"
	 * /></font_package> inside font_package_list.
	 */
	private static String makeXMLContent(HashMap<String, FontPackage> packageMap) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.startTag(XML_NAMESPACE, XML_NODE_ROOT);
			Set<Map.Entry<String, FontPackage>> entrys = packageMap.entrySet();
			for (Map.Entry<String, FontPackage> entry : entrys) {
				serializer.startTag(XML_NAMESPACE, XML_NODE_PACKAGE);
				serializer.attribute(XML_NAMESPACE, XML_ATT_PACKAGE_NAME, entry.getKey());
				serializer.attribute(XML_NAMESPACE, XML_ATT_PACKAGE_LABEL, entry.getValue().getName());
				ArrayList<Font> fonts = entry.getValue().getFontList();
				for (Font font : fonts) {
					serializer.startTag(XML_NAMESPACE, XML_NODE_FONT);
					serializer.attribute(XML_NAMESPACE, XML_ATT_FONT_NAME, font.getName());
					serializer.attribute(XML_NAMESPACE, XML_ATT_FONT_VALUE, font.getValue());
					serializer.endTag(XML_NAMESPACE, XML_NODE_FONT);
				}
				serializer.endTag(XML_NAMESPACE, XML_NODE_PACKAGE);
			}
			serializer.endTag(XML_NAMESPACE, XML_NODE_ROOT);
			serializer.endDocument();

			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The old file is deleted and an empty one created before the stream opens, so the previous
	 * contents are lost even if the later write fails.
	 */
	private static FileOutputStream openConfigFileOutput(Context context) throws java.io.FileNotFoundException, java.io.IOException {
		File file = null;
		File filePath = null;

		String filepathname = getFilePathName(context);

		file = new File(filepathname);
		if(file.exists()){
			file.delete();
		}

		filePath = context.getFilesDir();

		filePath.mkdirs();

		file.createNewFile();

		FileOutputStream out = new FileOutputStream(file);

		return out;
	}

	private static String getFilePathName(Context context) {
		return context.getFilesDir() + "/font_package_config.xml";
	}

	/**
	 * Returns null, not an exception, when the file is absent.
	 */
	private static FileInputStream openConfigFileInput(Context context) throws java.io.FileNotFoundException, java.io.IOException {
		File file = null;

		String filepathname = getFilePathName(context);
		Log.i("FontPackage", "openFileInput  file path name :"+filepathname);
		file = new File(filepathname);
		FileInputStream fi =null;
		if(file.exists()){
			fi = new FileInputStream(file);
		}
		else{
			fi = null;
		}
		return fi;
	}

	@Override
	public String getName() {
		return mPackageLabel;
	}

	@Override
	public String getValue() {
		return mPackageName;
	}

	/**
	 * Uses only mPackageName, as equals does, so packages that differ only in label or fonts are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mPackageName == null) ? 0 : mPackageName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontPackage other = (FontPackage) obj;
		if (mPackageName == null) {
			if (other.mPackageName != null)
				return false;
		} else if (!mPackageName.equals(other.mPackageName))
			return false;
		return true;
	}
}
