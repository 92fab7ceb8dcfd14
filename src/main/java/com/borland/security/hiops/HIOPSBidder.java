package com.borland.security.hiops;

import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.ProtocolEngine.ClientEngine;
import com.mivotro.vbroker.ProtocolEngine.EngineManager;
import com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.mivotro.vbroker.ProtocolEngine.ProtocolConnection;
import com.mivotro.vbroker.orb.ORB;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.omg.CORBA.COMM_FAILURE;

/**
 * The "hiops" client engine: it bids for profiles that carry a HIOPS component.
 */
public class HIOPSBidder implements ClientEngine, HIOPSTransport {

    private final ORB _orb;

    public HIOPSBidder(ORB orb, EngineManager manager) {
        _orb = orb;
    }

    /**
     * A bid for the profile's HIOPS end point, or null when the profile has no HIOPS component.
     * The component's port is used unless it is 0, then the profile's.
     */
    public ManagedClientEngineBid create(ProfileBodyValue profile) {
        for (int i = 0; i < profile.components.length; i++) {
            if (profile.components[i].tag() == 1447645954) {
                int port = ((ComponentValue)profile.components[i]).port();
                return new Bid(HIOPSListener.context(_orb).getSSLContext().getSocketFactory(),
                               profile.host, port != 0 ? port : profile.port);
            }
        }
        return null;
    }

    /**
     * A bid for a HIOPS end point; it connects over SSL with the security service's SSL context.
     */
    public static class Bid implements ManagedClientEngineBid {

        private final SSLSocketFactory _factory;
        private final String _host;
        private final int _port;

        Bid(SSLSocketFactory factory, String host, int port) {
            _factory = factory;
            _host = host;
            _port = port;
        }

        /** Opens an SSL connection to the end point. */
        public ProtocolConnection connect() {
            try {
                return new HIOPSConnection(_factory.createSocket(_host, _port));
            } catch (IOException e) {
                throw new COMM_FAILURE(e.toString());
            }
        }
    }
}
