// Stand-in for the host ORB's server engine policy helper
// (com.mivotro.vbroker.PortableServerExt.ServerEnginePolicyHelper), which no registry serves.
package com.mivotro.vbroker.PortableServerExt;

import org.omg.CORBA.BAD_PARAM;

public final class ServerEnginePolicyHelper {

    public static ServerEnginePolicy narrow(org.omg.CORBA.Object obj) {
        if (obj == null || obj instanceof ServerEnginePolicy)
            return (ServerEnginePolicy) obj;
        throw new BAD_PARAM("Not a ServerEnginePolicy");
    }
}
