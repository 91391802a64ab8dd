package com.caltelix.msg.util;

/**
 * One font of a FontPackage: getName() is the label shown in the spinners, getValue() the family
 * (a built-in family name such as "SERIF", or the font file of a scanned package). Two fonts are
 * the same font when their families are equal, so a family is found in a list with indexOf.
 */
public class Font implements NameValueItem {
	private String mName;
	private String mValue;

	/**
	 * A built-in family, shown under its own name.
	 */
	public Font(String family) {
		// Name and family are the same string.
		this(family, family);
	}

	public Font(String name, String value) {
		mName = name;
		mValue = value;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	@Override
	public int hashCode() {
		// Only the family counts, to match equals; fonts with different labels but one family hash
		// alike.
		return (mValue == null) ? 0 : mValue.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Font))
			return false;
		Font other = (Font) obj;
		// A null family equals only another null family.
		return (mValue == null) ? other.mValue == null : mValue.equals(other.mValue);
	}
}
