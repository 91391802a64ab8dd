/*
 * Exception type for one kind of content restriction, with an optional message.
 */
package com.caltelix.msg;

public final class ResolutionException extends ContentRestrictionException {

    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
    }

    public ResolutionException(String message) {
        super(message);
    }

}
