/*
 * Progress event addressed to the "update" notifiers that stores the status both as a public int
 * and as its decimal description, so status 42 gives description "42".
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;
import client.core.model.Notifiers;

public class ExProgressUpdate extends Event {
    public int status = 0;

    public ExProgressUpdate(int status) {
        super();
        this.status = status;
        setTo(new Notifiers("update"));
        setDesc(status+"");
    }
}
