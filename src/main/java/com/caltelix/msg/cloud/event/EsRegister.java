/*
 * Task-done event carrying a uid and password, which are set once in the constructor and read
 * through getters.
 */
package com.caltelix.msg.cloud.event;

public class EsRegister extends TaskDoneEvent {

    String mUid = null;
    String mPassword = null;

    public EsRegister(String uid, String password) {
        mUid = uid;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getPassword() {
        return mPassword;
    }
}
