/*
 * Event whose description is the message given at construction.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeFeedback extends Event {
    public EeFeedback(String msg) {
        super();

        this.setDesc(msg);
    }
}
