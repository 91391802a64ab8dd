/*
 * TaskDoneEvent subclass with only a no-argument constructor.
 */
package com.caltelix.msg.cloud.event;

public class EsUploadLog extends TaskDoneEvent {

    public EsUploadLog() {
        super();
    }

}
