// Stand-in for the host ORB's server-side protocol adapter
// (com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ProtocolAdapter {
}
