/*
 * TaskDoneEvent whose description is the string given at construction.
 */
package com.caltelix.msg.cloud.event;

public class EsReportDeviceStatus extends TaskDoneEvent {

    public EsReportDeviceStatus(String string) {
        this.setDesc(string);
    }

}
