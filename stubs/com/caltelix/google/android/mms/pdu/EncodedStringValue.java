/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.EncodedStringValue
 * (android-all) under the package com.caltelix.google.android.mms.pdu: a thin subclass.
 */
package com.caltelix.google.android.mms.pdu;

public class EncodedStringValue extends com.google.android.mms.pdu.EncodedStringValue {
    public EncodedStringValue(int charset, byte[] data) {
        super(charset, data);
    }
}
