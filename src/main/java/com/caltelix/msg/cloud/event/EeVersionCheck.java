/*
 * TaskErrEvent subclass that stores the given text as its description.
 */
package com.caltelix.msg.cloud.event;

public class EeVersionCheck extends TaskErrEvent {

    public EeVersionCheck(String desc) {
        super();
        setDesc(desc);
    }
}
