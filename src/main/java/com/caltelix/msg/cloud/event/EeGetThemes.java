/*
 * Event whose description is the message given at construction.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeGetThemes extends Event {

    public EeGetThemes(String msg) {
        super();

        this.setDesc(msg);
    }
}
