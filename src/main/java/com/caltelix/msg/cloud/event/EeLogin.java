/*
 * Event whose description is the text given at construction.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeLogin extends Event {
    public EeLogin(String desc) {
        super();
        setDesc(desc);
    }
}
