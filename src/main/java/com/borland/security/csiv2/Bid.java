package com.borland.security.csiv2;

import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.ProtocolEngine.ClientConnectionManager;
import com.mivotro.vbroker.ProtocolEngine.ManagedClientEngineBid;
import com.mivotro.vbroker.orb.ORB;

/**
 * A bid of the SSL client engine (Bidder) for a target: the address to connect to, the protection
 * proposed (qop) and the target's transport mechanism, with the value of the bid.
 */
public class Bid implements ManagedClientEngineBid {

    private ORB _orb;
    private ProfileBodyValue _profile;
    private Mechanism _transport;
    private TargetMechInfo _mechInfo;
    private org.omg.CORBA.Object _target;
    private short _qop;
    private int _bid;
    private String _host;
    private int _port;
    private ClientConnectionManager _manager;
    private SimpleLogger _logger;
    private int _logLevel;

    /**
     * A bid for a profile of a BiDir peer: its host and the port of its SSL component. The
     * target's transport options are unknown.
     */
    public Bid(ORB orb, ProfileBodyValue profile, SimpleLogger logger, int logLevel) {
        _orb = orb;
        _profile = profile;
        _logger = logger;
        _logLevel = logLevel;
    }

    /**
     * A bid for profile profIdx of the IOR, made for component compIdx: the compound mechanism
     * mech of a mech list (its transport is the target's transport) or, with mech null, an SSL
     * component. host null and port 0 take the profile's host and SSL port.
     */
    public Bid(ORB orb, IORValue ior, int profIdx, int compIdx, CompoundSecMechValue mech,
               TargetMechInfo mechInfo, org.omg.CORBA.Object target, short qop, int bid,
               String host, int port, ClientConnectionManager manager, SimpleLogger logger,
               int logLevel) {
        this(orb, (ProfileBodyValue) ior.profiles[profIdx], logger, logLevel);
        ComponentValue transport = mech != null ? mech.transport_mech() : _profile.components[compIdx];
        if (transport instanceof SSLComponentValue || transport instanceof TLSComponentValue)
            _transport = (Mechanism) transport;
        _mechInfo = mechInfo;
        _target = target;
        _qop = qop;
        _bid = bid;
        _host = host;
        _port = port;
        _manager = manager;
    }

    /** The value of the bid; the highest wins. */
    public int bid() { return _bid; }

    public String host() { return _host != null ? _host : _profile.host; }

    /** The bid's port, else the port of the profile's SSL component, else the profile's. */
    public int port() {
        if (_port != 0)
            return _port;
        for (int i = 0; i < _profile.components.length; i++)
            if (_profile.components[i] instanceof SSLComponentValue)
                return ((SSLComponentValue) _profile.components[i]).port();
        return _profile.port;
    }

    /** The protection proposed for the connection. */
    public short qop() { return _qop; }

    /** The options the target's transport requires, -1 when unknown. */
    public short targetTransportRequiresQop() {
        return _transport != null ? _transport.target_requires() : -1;
    }

    /** The options the target's transport supports, -1 when unknown. */
    public short targetTransportSupportsQop() {
        return _transport != null ? _transport.target_supports() : -1;
    }

    /**
     * Opens the SSL connection of the bid (timeout in 100 ns units, 0 for none). The target's
     * AuthenticationInfo is set to this bid's mechanism.
     */
    public SSLConnection connect(boolean tcpNoDelay, long tcpTimeout) {
        if (_target != null)
            Bidder.setAuthenticationInfo(_target, _mechInfo);
        return new SSLConnection(_orb, tcpNoDelay, tcpTimeout, _target, this, _logLevel);
    }
}
