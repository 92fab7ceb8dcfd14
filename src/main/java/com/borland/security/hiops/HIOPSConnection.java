package com.borland.security.hiops;

import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;

import java.net.Socket;

/**
 * A connection of the HIOPS transport: an SSL socket, client or server side.
 */
class HIOPSConnection implements ProtocolConnection {

    private final Socket _socket;

    HIOPSConnection(Socket socket) {
        _socket = socket;
    }

    Socket getSocket() {
        return _socket;
    }
}
