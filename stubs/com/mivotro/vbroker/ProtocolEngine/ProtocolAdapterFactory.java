// Stand-in for the host ORB's protocol adapter plug-in
// (com.mivotro.vbroker.ProtocolEngine.ProtocolAdapterFactory), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ProtocolAdapterFactory {

    /** An adapter serving the connection. */
    ProtocolAdapter create(ProtocolConnection connection, ServerConnectionManager scm);
}
