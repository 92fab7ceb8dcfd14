package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;

/**
 * SSL transport component (TAG_SSL_SEC_TRANS, 20).
 */
public interface SSLComponentValue extends ComponentValue, Mechanism {

    /** The SSL port, 0 to 65535. */
    int port();
}
