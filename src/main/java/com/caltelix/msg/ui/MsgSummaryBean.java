package com.caltelix.msg.ui;

/**
 * One message_summary row's id, address and display name, as MessageSummary fills the names.
 */
public class MsgSummaryBean {
    private String m_id;
    private String mName;
    private String mAddress;

    public String get_id() {
        return m_id;
    }

    public void set_id(String id) {
        m_id = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    public String toString() {
        // Fields joined by single spaces, id first; a field never set shows as "null".
        return m_id + " " + mAddress + " " + mName;
    }
}
