/*
 * Event whose description is the message passed to its constructor.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EeBackupUserSettings extends Event {
    public EeBackupUserSettings(String msg) {
        super();

        this.setDesc(msg);
    }
}
