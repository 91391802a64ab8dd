/*
 * TaskErrEvent subclass that stores the given text as its description.
 */
package com.caltelix.msg.cloud.event;

public class EeLanguageVersionCheck extends TaskErrEvent {
    public EeLanguageVersionCheck(String desc) {
        setDesc(desc);
    }
}
