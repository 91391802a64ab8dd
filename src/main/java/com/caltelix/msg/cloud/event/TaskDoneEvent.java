/*
 * Empty Event subclass extended by EsLogin, EsRegister, EsReportDeviceStatus and EsUploadLog.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public class TaskDoneEvent extends Event {

}
