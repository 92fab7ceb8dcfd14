package com.mivotro.security.trust;

/**
 * IDL local interface Trustpoints: the trust points of the SSL layer, which can be listed,
 * extended at run time and re-read from the trust points directory.
 */
public interface Trustpoints extends TrustpointsOperations, org.omg.CORBA.LocalInterface,
    org.omg.CORBA.portable.IDLEntity {
}
