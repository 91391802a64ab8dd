/*
 * Event carrying a description and an optional CaltelixRelease supplied after construction;
 * toString appends the release and prints null when none was set.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

import com.caltelix.msg.cloud.data.CaltelixRelease;

public class EsVersionCheck extends Event {

    CaltelixRelease mRelease = null;

    public EsVersionCheck(String desc) {
        super();

        setDesc(desc);
    }

    /**
     * Can be called at any time, and the last value set wins.
     */
    public void setRelease(CaltelixRelease release) {
        mRelease = release;
    }

    public CaltelixRelease getRelease() {
        return mRelease;
    }

    @Override
    public String toString() {
        return String.format("(%s %s)", super.toString(), mRelease);
    }
}
