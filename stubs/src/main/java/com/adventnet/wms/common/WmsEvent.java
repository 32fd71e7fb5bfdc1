package com.adventnet.wms.common;

import java.util.Hashtable;

/**
 * Replacement for the WMS client library's event: an operation name and named data, with only
 * the members that the adapter calls.
 */
public class WmsEvent {
    private String opr;
    private Hashtable data = new Hashtable();

    public void setOpr(String opr) {
        this.opr = opr;
    }

    public String getOpr() {
        return opr;
    }

    /**
     * A null value removes the name instead of failing.
     */
    public void putData(String name, Object value) {
        if (value == null) {
            data.remove(name);
        } else {
            data.put(name, value);
        }
    }

    public Object getData(String name) {
        return data.get(name);
    }

    public String getDataAsString(String name) {
        Object value = data.get(name);
        return value == null ? null : value.toString();
    }

    public String toString() {
        return "WmsEvent[opr=" + opr + ", data=" + data + "]";
    }
}
