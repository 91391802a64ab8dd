/*
 * Callback contract: implementers receive update with the Observable that is notifying them.
 */
package com.caltelix.msg.transaction;

public interface Observer {
    void update(Observable observable);
}
