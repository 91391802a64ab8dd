/*
 * Event whose description holds the value passed as its to argument.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeSendMrBeanMsg extends Event {
    public EeSendMrBeanMsg(String to) {
        super();

        this.setDesc(to);
    }
}
