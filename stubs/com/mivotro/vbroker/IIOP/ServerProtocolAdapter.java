// Stand-in for the host ORB's IIOP server protocol adapter
// (com.mivotro.vbroker.IIOP.ServerProtocolAdapter), which no registry serves. It holds the accepted
// connection for the host; run reads the GIOP messages that arrive and drops them: the stand-in
// dispatches no request.
package com.mivotro.vbroker.IIOP;

import com.mivotro.vbroker.ProtocolEngine.Connection;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

public class ServerProtocolAdapter implements ProtocolAdapter, Runnable {

    private final Connection _connection;

    public ServerProtocolAdapter(ORB orb, Connection connection, ServerConnectionManager scm) {
        _connection = connection;
    }

    /** The connection this adapter serves. */
    public Connection getConnection() {
        return _connection;
    }

    /** Reads GIOP messages until the peer closes or sends something else, then closes. */
    public void run() {
        byte[] header = new byte[12];
        try {
            while (true) {
                _connection.read(false, true, header, 0, 12, 0);
                if (header[0] != 'G' || header[1] != 'I' || header[2] != 'O' || header[3] != 'P')
                    break;
                boolean little = (header[6] & 1) != 0;
                int size = 0;
                for (int i = 0; i < 4; i++)
                    size |= (header[little ? 8 + i : 11 - i] & 0xff) << (8 * i);
                _connection.read(true, false, new byte[size], 0, size, 0);
            }
        } catch (org.omg.CORBA.SystemException e) {
            // the peer closed or failed
        }
        _connection.close();
    }
}
