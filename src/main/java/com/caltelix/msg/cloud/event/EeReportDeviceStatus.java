/*
 * TaskErrEvent subclass with no members of its own.
 */
package com.caltelix.msg.cloud.event;

public class EeReportDeviceStatus extends TaskErrEvent {

}
