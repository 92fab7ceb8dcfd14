// Stand-in for the host ORB's IIOP server protocol adapter
// (com.mivotro.vbroker.IIOP.ServerProtocolAdapter), which no registry serves. It holds the accepted
// connection for the host; it runs no protocol and dispatches no request.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.ProtocolEngine.Connection;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

public class ServerProtocolAdapter implements ProtocolAdapter {

    private final Connection _connection;

    public ServerProtocolAdapter(ORB orb, Connection connection, ServerConnectionManager scm) {
        _connection = connection;
    }

    /** The connection this adapter serves. */
    public Connection getConnection() {
        return _connection;
    }
}
