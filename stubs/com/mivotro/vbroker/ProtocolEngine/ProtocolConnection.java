// Stand-in for the host ORB's protocol connection
// (com.mivotro.vbroker.ProtocolEngine.ProtocolConnection), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ProtocolConnection {
}
