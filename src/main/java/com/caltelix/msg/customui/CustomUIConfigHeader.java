package com.caltelix.msg.customui;

/**
 * The header of one saved custom-look file: its path and the attributes of its Configuration
 * element. A header stands for its file, so two headers are equal when their paths are; the
 * manage list finds the current config with indexOf on a header read again from the file.
 */
public class CustomUIConfigHeader {
    public String mFilePath;
    public String mName;
    public String mCaltelixVersion;
    public String mBaseThemeName;
    public String mAuthor;
    public long mCreateTime;

    public CustomUIConfigHeader(String filePath, String name, String caltelixVersion,
            String baseThemeName, String author, long createTime) {
        mFilePath = filePath;
        mName = name;
        mCaltelixVersion = caltelixVersion;
        mBaseThemeName = baseThemeName;
        mAuthor = author;
        mCreateTime = createTime;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: the path alone, with a null path hashing to 0.
        return (mFilePath == null) ? 0 : mFilePath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomUIConfigHeader)) {
            return false;
        }
        CustomUIConfigHeader other = (CustomUIConfigHeader) obj;
        // Two headers without a path are equal. mFilePath is public and mutable; changing it while
        // the header sits in a HashSet or HashMap loses it there.
        return (mFilePath == null) ? other.mFilePath == null : mFilePath.equals(other.mFilePath);
    }
}
