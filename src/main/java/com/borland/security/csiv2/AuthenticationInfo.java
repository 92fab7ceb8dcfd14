package com.borland.security.csiv2;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

/**
 * Policy (type 1447646100) set on an object reference by the SSL client engine: the mechanism
 * chosen for the target (null when the target has no CSIv2 mechanism list), read by the client
 * interceptors.
 */
public class AuthenticationInfo extends LocalObject implements Policy {

    private TargetMechInfo _info;

    public AuthenticationInfo(TargetMechInfo info) {
        _info = info;
    }

    public TargetMechInfo getAuthInfo() { return _info; }

    public void setAuthInfo(TargetMechInfo info) { _info = info; }

    public int policy_type() { return 1447646100; }

    public Policy copy() { return new AuthenticationInfo(_info); }

    public void destroy() { }
}
