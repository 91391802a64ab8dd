/*
 * Describes one backup component listed in a summary. Its name and id come from the component
 * element's attributes, the other fields come from its child elements, and SummaryParser writes
 * them back out.
 */
package com.caltelix.msg.backup;

public class SubComponentDesc {
    private String mName;
    private String mId;
    private String mEntry;
    private String mType;
    private String mVersion;
    private String mDescription;
    /**
     * Stays 0 unless a size element is read.
     */
    private long mSize;
    
	public long getSize() {
		return mSize;
	}
	public String getDescription() {
		return mDescription;
	}
	public String getVersion() {
		return mVersion;
	}
	public String getName() {
		return mName;
	}
	public String getId() {
		return mId;
	}
	public String getEntry() {
		return mEntry;
	}
	public String getType() {
		return mType;
	}
	public void setSize(long size) {
		this.mSize = size;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public void setId(String id) {
		this.mId = id;
	}
	public void setDescription(String description) {
		this.mDescription = description;
	}
	public void setVersion(String version) {
		this.mVersion = version;
	}
	public void setEntry(String entry) {
		this.mEntry = entry;
	}
	public void setType(String type) {
		this.mType = type;
	}
	
	/**
	 * Returns only the name, so it is null when the component had no name attribute.
	 */
	@Override
	public String toString() {
		return mName;
	}
}
