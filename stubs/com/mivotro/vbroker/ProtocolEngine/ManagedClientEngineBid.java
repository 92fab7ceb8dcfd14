// Stand-in for the host ORB's bid of a client engine for a profile
// (com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ManagedClientEngineBid {
}
