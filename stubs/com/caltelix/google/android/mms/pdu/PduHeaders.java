/*
 * Stand-in for the platform MMS library's com.google.android.mms.pdu.PduHeaders (android-all)
 * under the package com.caltelix.google.android.mms.pdu: a thin subclass, so the header and value
 * constants are the framework's.
 */
package com.caltelix.google.android.mms.pdu;

public class PduHeaders extends com.google.android.mms.pdu.PduHeaders {
}
