/*
 * Exception type for one kind of content restriction, with or without a message.
 */
package com.caltelix.msg;

public final class UnsupportContentTypeException extends ContentRestrictionException {

    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }

}
