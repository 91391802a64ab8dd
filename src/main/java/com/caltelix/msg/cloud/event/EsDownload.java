/*
 * Download result event holding a file path, size and MIME type under a fixed success description.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

import java.io.File;

public class EsDownload extends Event {

    String mPath = null;
    long mSize = 0;
    String mMime = "";

    public EsDownload(String path, long size, String mime) {
        super();

        this.setDesc("HTTP下载成功");

        mPath = path;
        mSize = size;
        mMime = mime;
    }

    /**
     * Quotes the path and MIME type and prints the size as a decimal number.
     */
    public String toString() {
        return String.format("(%s :path '%s' :size %d :mime '%s')", super.toString(), mPath, mSize, mMime);
    }

    public File getPath() {
        return new File(mPath);
    }

}
