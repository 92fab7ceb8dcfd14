// Stand-in for the host ORB's IIOP profile (com.mivotro.vbroker.IIOP.ProfileImpl), which no
// registry serves.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.orb.ORB;

public class ProfileImpl extends ProfileBodyValue {

    /** An empty profile: no host, port 0, no components. */
    public ProfileImpl(ORB orb) {
        this(orb, null, 0, new ComponentValue[0]);
    }

    public ProfileImpl(ORB orb, String host, int port, ComponentValue[] components) {
        this.host = host;
        this.port = port;
        this.components = components;
    }
}
