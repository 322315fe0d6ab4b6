package com.velrelin.capturems.base.data.db;

/**
 * A key and its value, as read from a key/value table (e.g. a row of CPTMS_SYS_PROPERTY).
 */
public class KeyValuePair {

    /**
     * Both start null and accept any string, null included; nothing is checked.
     */
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
