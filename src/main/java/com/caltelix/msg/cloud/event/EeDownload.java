/*
 * Download event that records either an exception's text as its description or an HTTP status
 * code; toString appends the status, which stays 200 when built from an exception.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeDownload extends Event {

    private int mHttpStatusCode = 200;

    public EeDownload(Exception e) {
        super();

        setDesc(e.toString());
    }

    public EeDownload(int httpStatusCode) {
        super();
        mHttpStatusCode = httpStatusCode;
    }

    public String toString() {
        return String.format("(%s :http-status %d)", super.toString(), mHttpStatusCode);
    }
}
