// Stand-in for the host ORB's HTTP-tunnelling protocol adapter
// (com.mivotro.vbroker.HIOP.HiopProtocolAdapter), which no registry serves. It holds the accepted
// connection for the host; it runs no protocol and dispatches no request.
package com.mivotro.vbroker.HIOP;

import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

public class HiopProtocolAdapter implements ProtocolAdapter {

    private final ProtocolConnection _connection;

    public HiopProtocolAdapter(ORB orb, ProtocolConnection connection, ServerConnectionManager scm) {
        _connection = connection;
    }

    /** The connection this adapter serves. */
    public ProtocolConnection getConnection() {
        return _connection;
    }
}
