// Stand-in for the host ORB's IIOP profile body (com.mivotro.vbroker.IIOP.ProfileBodyValue), which
// no registry serves: host, port and the decoded components.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.IOP.ComponentValue;

public abstract class ProfileBodyValue extends com.mivotro.vbroker.GIOP.ProfileBodyValue {

    public String host;
    public int port;
    public ComponentValue[] components;

    /** TAG_INTERNET_IOP. */
    public int tag() {
        return 0;
    }
}
