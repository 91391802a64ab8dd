/*
 * Stand-in for the platform MMS library's com.google.android.mms.MmsException (android-all), which
 * the app uses under the package com.caltelix.google.android.mms: a thin subclass of the
 * framework's class.
 */
package com.caltelix.google.android.mms;

public class MmsException extends com.google.android.mms.MmsException {
    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
