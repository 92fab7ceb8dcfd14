package com.borland.security.csiv2;

import com.borland.security.spi.Target;

import java.util.ArrayList;

/**
 * A compound mechanism of a target's IOR with the target it authenticates to, the
 * authentication context to use with it and the bids made for it.
 */
public class TargetMechInfo {

    private Target _target;
    private CompoundSecMechValue _mech;
    private Object _authContext;
    private ArrayList _bids;

    /**
     * @param target the target the mechanism authenticates to, or null
     * @param mech the compound mechanism of the IOR
     * @param authContext the authentication context, Boolean.FALSE for none
     */
    public TargetMechInfo(Target target, CompoundSecMechValue mech, Object authContext) {
        _target = target;
        _mech = mech;
        _authContext = authContext;
    }

    public void setBids(ArrayList bids) { _bids = bids; }

    public ArrayList getBids() { return _bids; }

    public void setAuthContext(Object authContext) { _authContext = authContext; }

    /** The authentication context; Boolean.FALSE when there is none. */
    public Object getAuthContext() { return _authContext; }

    /** The compound mechanism of the IOR. */
    public CompoundSecMechValue getMech() { return _mech; }

    public Target getTarget() { return _target; }
}
