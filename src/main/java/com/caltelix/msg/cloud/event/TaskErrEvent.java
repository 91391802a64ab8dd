/*
 * Abstract empty Event subclass extended by EeLanguageVersionCheck, EeReportDeviceStatus and
 * EeVersionCheck.
 */
package com.caltelix.msg.cloud.event;

import client.core.model.Event;

public abstract class TaskErrEvent extends Event {
}
