// Stand-in for the host ORB's transport listener (com.mivotro.vbroker.ProtocolEngine.Listener),
// which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface Listener {

    /** Waits for a connection and returns the adapter that serves it. */
    ProtocolAdapter accept(long timeout);

    void destroy();
}
