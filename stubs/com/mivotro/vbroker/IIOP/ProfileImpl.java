// Stand-in for the host ORB's IIOP profile (com.mivotro.vbroker.IIOP.ProfileImpl), which no
// registry serves.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.orb.ORB;

public class ProfileImpl extends ProfileBodyValue {

    public ProfileImpl(ORB orb, String host, int port, ComponentValue[] components) {
        this.host = host;
        this.port = port;
        this.components = components;
    }
}
