// Stand-in for the host ORB's client protocol engine
// (com.mivotro.vbroker.ProtocolEngine.ClientEngine), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ClientEngine {
}
