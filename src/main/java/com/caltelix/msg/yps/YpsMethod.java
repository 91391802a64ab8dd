/*
 * Base tracked value: update changes nothing and returns null, toString renders null as empty, and
 * changes are reported by default.
 */
package com.caltelix.msg.yps;

public class YpsMethod {
    protected Object value = null;

    public Object update() {
        return null;
    }

    @Override
    public String toString() {
        return (value == null ? "" : value.toString());
    }

    public String toXml(String key) {
        return String.format("<%s>%s</%s>", key, value, key);
    }

    public boolean reportChange() {
        return true;
    }

    public boolean requestExTag() {
        return false;
    }
}
