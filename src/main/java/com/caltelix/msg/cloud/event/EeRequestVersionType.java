/*
 * Event whose description is the message given at construction.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeRequestVersionType extends Event {
    public EeRequestVersionType(String msg) {
        super();

        this.setDesc(msg);
    }
}
