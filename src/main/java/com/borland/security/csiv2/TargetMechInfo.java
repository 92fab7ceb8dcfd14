package com.borland.security.csiv2;

import com.borland.security.spi.Target;

import java.util.ArrayList;

/**
 * A compound mechanism of a target object with the authenticator for its realm and its bids.
 */
public class TargetMechInfo {

    private Target _target;
    private CompoundSecMechValue _mech;
    private Object _authContext;
    private ArrayList _bids;

    /**
     * @param authContext the authenticator (an AuthenticationContext), Boolean.FALSE for none, or
     *        null while not yet acquired
     */
    public TargetMechInfo(Target target, CompoundSecMechValue mech, Object authContext) {
        _target = target;
        _mech = mech;
        _authContext = authContext;
    }

    public void setAuthContext(Object authContext) {
        _authContext = authContext;
    }

    public void setBids(ArrayList bids) {
        _bids = bids;
    }

    public ArrayList getBids() {
        return _bids;
    }
}
