// Stand-in for the host ORB's gatekeeper callback listener
// (com.mivotro.vbroker.gatekeeper.CallbackListener), which no registry serves.
package com.mivotro.vbroker.gatekeeper;

import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;

public interface CallbackListener {

    /** Accepts the gatekeeper's connection for the callback request. */
    ProtocolConnection accept(int requestId);

    void destroy();
}
