package com.borland.security.hiops;

import com.borland.security.Context;
import com.mivotro.vbroker.HIOP.HiopProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ProtocolAdapter;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.orb.ORB;

import java.io.IOException;
import java.net.ServerSocket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CSIIOP.Confidentiality;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.EstablishTrustInTarget;
import org.omg.CSIIOP.Integrity;

/**
 * Server-side HIOPS listener. It opens an SSL server socket from the security service's server
 * SSL context, as SSLListener does, and hands each accepted connection to a HiopProtocolAdapter.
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
            _serverSocket = context(orb).getServerSSLContext().getServerSocketFactory().createServerSocket(port);
        } catch (IOException e) {
            throw new COMM_FAILURE(e.toString());
        }
    }

    /**
     * The security service's SSL context ("VBSharedSecurityContext").
     */
    static Context context(ORB orb) {
        try {
            return (Context)orb.resolve_initial_references("VBSharedSecurityContext");
        } catch (InvalidName e) {
            throw new INTERNAL("HIOPS needs the security service: " + e);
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
