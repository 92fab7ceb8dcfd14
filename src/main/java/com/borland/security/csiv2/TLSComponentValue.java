package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;

import org.omg.CSIIOP.TransportAddress;

/**
 * TLS transport component of CSIv2 (TAG_TLS_SEC_TRANS, 36).
 */
public interface TLSComponentValue extends ComponentValue, Mechanism {

    TransportAddress[] addresses();
}
