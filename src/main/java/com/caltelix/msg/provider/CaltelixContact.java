package com.caltelix.msg.provider;

/**
 * The assistant's contact (table caltelix_msg_contact, seeded by MsgDatabaseHelper).
 */
public final class CaltelixContact {
    /** The address the assistant's messages and thread carry. */
    public static final String ADDRESS = "CALTELIX_ADDR:caltelix_msg_bean_addr";

    private CaltelixContact() {
    }

    /**
     * Exact, case-sensitive match; null gives false.
     */
    public static boolean isCaltelixAddress(String address) {
        return ADDRESS.equals(address);
    }
}
