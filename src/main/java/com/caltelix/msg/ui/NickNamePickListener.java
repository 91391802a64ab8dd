/*
 * Lets a caller ask the object that holds it to open a nickname picker.
 */
package com.caltelix.msg.ui;

public interface NickNamePickListener {
	void startNicknamePicker();
}
