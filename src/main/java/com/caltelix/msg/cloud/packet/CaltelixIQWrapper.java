/*
 * IQ that carries an Event through setEvent and toEvent, and serializes no child element because
 * getChildElementXML returns null.
 */
package com.caltelix.msg.cloud.packet;

import client.core.model.Event;

import org.jivesoftware.smack.packet.IQ;

public class CaltelixIQWrapper extends IQ {

    Event mEvent = null;

    public CaltelixIQWrapper() {
        super();
    }

    public void setEvent(Event e) {
        mEvent = e;
    }

    public Event toEvent() {
        return mEvent;
    }

    @Override
    public String getChildElementXML() {
        return null;
    }
}
