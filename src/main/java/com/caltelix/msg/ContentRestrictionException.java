package com.caltelix.msg;

/**
 * Thrown when content breaks one of the limits of an MMS (size, resolution, content type).
 */
public class ContentRestrictionException extends RuntimeException {

    /**
     * Fixed, so serialized instances stay readable. The class is unchecked, so throwers need not
     * declare it.
     */
    private static final long serialVersionUID = 516136015813043499L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String msg) {
        super(msg);
    }
}
