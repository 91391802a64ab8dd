/*
 * Event with no members beyond a no-argument constructor.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class EsRequestVersionType extends Event {

    public EsRequestVersionType() {
        super();
    }

}
