/*
 * Exposes a name string and a value string for one item.
 */
package com.caltelix.msg.util;

public interface NameValueItem {
	public String getName();
	public String getValue();
}
