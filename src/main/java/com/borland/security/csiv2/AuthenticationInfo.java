package com.borland.security.csiv2;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;

/**
 * Policy (type 1447646100) on a target object: the CSIv2 mechanism Bidder chose for it, or null
 * when the bid found none.
 */
public class AuthenticationInfo extends LocalObject implements Policy {

    private TargetMechInfo _info;

    public AuthenticationInfo(TargetMechInfo info) {
        _info = info;
    }

    /** The chosen mechanism; null if none. */
    public TargetMechInfo getAuthInfo() {
        return _info;
    }

    public void setAuthInfo(TargetMechInfo info) {
        _info = info;
    }

    public int policy_type() {
        return 1447646100;
    }

    public Policy copy() {
        return new AuthenticationInfo(_info);
    }

    public void destroy() {
    }
}
