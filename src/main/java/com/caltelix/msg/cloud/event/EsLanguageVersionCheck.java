/*
 * Event carrying a description and an optional LanguageRelease supplied after construction;
 * toString appends the release and prints null when none was set.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

import com.caltelix.msg.cloud.data.LanguageRelease;

public class EsLanguageVersionCheck extends Event {

    LanguageRelease mRelease = null;

    public EsLanguageVersionCheck(String desc) {
        super();
        this.setDesc(desc);
    }

    /**
     * Can be called at any time, and the last value set wins.
     */
    public void setRelease(LanguageRelease release) {
        mRelease = release;
    }

    public LanguageRelease getRelease() {
        return mRelease;
    }

    @Override
    public String toString() {
        return String.format("(%s %s)", super.toString(), mRelease);
    }
}
