/*
 * Declares a single no-argument reset() method for implementing classes to provide.
 */
package com.caltelix.msg.ui;

public interface ViewInterface {
    void reset();
}
