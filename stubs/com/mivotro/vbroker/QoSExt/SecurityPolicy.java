// Stand-in for the host ORB's security level policy (com.mivotro.vbroker.QoSExt.SecurityPolicy,
// type 1447645970), which no registry serves.
package com.mivotro.vbroker.QoSExt;

import org.omg.CORBA.Policy;

public interface SecurityPolicy extends Policy {

    /** 1 asks for a secure transport. */
    short security_level();
}
