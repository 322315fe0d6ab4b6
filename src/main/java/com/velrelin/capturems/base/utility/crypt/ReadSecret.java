/*
 * Holds the AES key string, and its setter copies it into a public static field that CfgEncoder
 * reads when it builds its instance.
 */
package com.velrelin.capturems.base.utility.crypt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReadSecret {
    private static final Logger log = LogManager.getLogger(ReadSecret.class);

    private String aesPwdKey;
    /**
     * Stays empty until setAesPwdKey runs; CfgEncoder then falls back to the test.aesKey system
     * property.
     */
    public static String AES_PWD_KEY_GLOBAL = "";

    public void setAesPwdKey(String aesPwdKey) {
        this.aesPwdKey = aesPwdKey;
        AES_PWD_KEY_GLOBAL = this.aesPwdKey;
    }

}
