/*
 * Contract for sending a message identified by a long token, reporting failure through
 * MmsException.
 */
package com.caltelix.msg.transaction;

import com.caltelix.google.android.mms.MmsException;

public interface MessageSender {
    boolean sendMessage(long token) throws MmsException;
}
