// Stand-in for the host ORB's extended ORBInitInfo, which no registry serves.
package com.mivotro.vbroker.PortableInterceptor;

import org.omg.PortableInterceptor.ORBInitInfo;

public interface ORBInitInfoExt extends ORBInitInfo {

    /** The ORB being initialized. */
    org.omg.CORBA.ORB orb();
}
