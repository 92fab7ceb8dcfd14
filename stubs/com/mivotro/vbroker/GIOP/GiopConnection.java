// Stand-in for the host ORB's GIOP connection over a transport connection
// (com.mivotro.vbroker.GIOP.GiopConnection), which no registry serves: it holds the connection.
// It runs no GIOP.
package com.mivotro.vbroker.GIOP;

import com.mivotro.vbroker.ProtocolEngine.Connection;
import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;
import com.mivotro.vbroker.orb.ORB;

public class GiopConnection implements ProtocolConnection {

    private final Connection _connection;

    public GiopConnection(ORB orb, Connection connection) {
        _connection = connection;
    }

    /** The transport connection. */
    public Connection getConnection() {
        return _connection;
    }
}
