package com.borland.security.hiops;

/**
 * The HIOPS tagged component (abstract valuetype "IDL:mivotro.com/hiops/ComponentValue:1.0"): the
 * HTTPS port, the path and a reserved value.
 */
public interface ComponentValue
    extends com.mivotro.vbroker.IOP.ComponentValue, java.io.Serializable {

    int port();

    String path();

    int reserved();
}
