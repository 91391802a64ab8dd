/*
 * Registration event holding a description and an error code that stays -1 unless the two-argument
 * constructor sets it.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeRegister extends Event {

    int mErrorCode = -1;

    public EeRegister(String desc) {
        super();
        setDesc(desc + " -_-!");
    }

    public EeRegister(int errCode, String desc) {
        super();
        mErrorCode = errCode;
        setDesc(desc);
    }

}
