/*
 * TaskDoneEvent subclass with no members of its own.
 */
package com.caltelix.msg.cloud.event;

public class EsLogin extends TaskDoneEvent {

}
