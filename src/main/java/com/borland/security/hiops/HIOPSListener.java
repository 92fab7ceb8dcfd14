package com.borland.security.hiops;

import com.mivotro.vbroker.HIOP.HiopProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.Integrity;

/**
 * Server-side HIOPS listener. It opens an SSL server socket from the default JSSE factory (key
 * material from the javax.net.ssl.keyStore settings) and hands each accepted connection to a
 * HiopProtocolAdapter.
 */
public class HIOPSListener implements Listener, HIOPSTransport {

    private static final short _supports = (short)(Integrity.value | Confidentiality.value
        | EstablishTrustInTarget.value | EstablishTrustInClient.value);
    private static final short _requires = (short)(Integrity.value | Confidentiality.value);

    protected ORB _orb;
    protected ServerConnectionManager _scm;
    protected ServerSocket _serverSocket;

    /**
     * The port is read from listenAddress + "port"; 0 (the default) lets the system choose.
     */
    public HIOPSListener(ORB orb, ServerConnectionManager scm, String listenAddress) {
        _orb = orb;
        _scm = scm;
        int port = orb.getPropertyManager().getInt(listenAddress + "port", 0);
        try {
            _serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port);
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * Blocks until a connection arrives.
     */
    public ProtocolAdapter accept(long timeout) {
        try {
            return new HiopProtocolAdapter(_orb, new HIOPSConnection(_serverSocket.accept()), _scm);
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    public void destroy() {
        try {
            _serverSocket.close();
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /**
     * The association options a HIOPS end point supports: integrity, confidentiality and
     * trust in target and in client.
     */
    public static short writeSupportedAssociationOptions() {
        return _supports;
    }

    /**
     * The association options a HIOPS end point requires: integrity and confidentiality.
     */
    public static short writeRequiredAssociationOptions() {
        return _requires;
    }
}
