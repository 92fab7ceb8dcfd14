// Stand-in for the host ORB's socket server connection manager (com.mivotro.vbroker.orb.SocketSCM),
// which no registry serves.
package com.mivotro.vbroker.orb;

public interface SocketSCM {

    /** True when the manager is shutting down. */
    boolean exit();
}
