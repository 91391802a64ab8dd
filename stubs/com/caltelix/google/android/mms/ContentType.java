/*
 * Stand-in for the platform MMS library's com.google.android.mms.ContentType (android-all) under
 * the package com.caltelix.google.android.mms: the content types the app compares, taken from the
 * framework's class (which cannot be extended).
 */
package com.caltelix.google.android.mms;

public class ContentType {
    public static final String TEXT_PLAIN = com.google.android.mms.ContentType.TEXT_PLAIN;
    public static final String TEXT_VCARD = com.google.android.mms.ContentType.TEXT_VCARD;
    public static final String IMAGE_GIF = com.google.android.mms.ContentType.IMAGE_GIF;

    private ContentType() {
    }
}
