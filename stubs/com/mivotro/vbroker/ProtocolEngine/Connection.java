// Stand-in for the host ORB's transport connection (com.mivotro.vbroker.ProtocolEngine.Connection),
// which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface Connection extends ProtocolConnection {
}
