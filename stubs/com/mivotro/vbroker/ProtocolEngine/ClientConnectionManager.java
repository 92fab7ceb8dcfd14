// Stand-in for the host ORB's client connection manager
// (com.mivotro.vbroker.ProtocolEngine.ClientConnectionManager), which no registry serves. It pools
// no connections.
package com.mivotro.vbroker.ProtocolEngine;

public class ClientConnectionManager {
}
