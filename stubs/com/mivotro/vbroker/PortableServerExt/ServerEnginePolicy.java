// Stand-in for the host ORB's server engine policy (type 1447645954)
// (com.mivotro.vbroker.PortableServerExt.ServerEnginePolicy), which no registry serves.
package com.mivotro.vbroker.PortableServerExt;

import org.omg.CORBA.Policy;

public interface ServerEnginePolicy extends Policy, ServerEnginePolicyOperations {
}
