package com.borland.security.csiv2;

/**
 * A bid of the SSL client engine for a target: the address to connect to and the protection
 * chosen and offered. Its construction comes with the client engine (Bidder).
 */
public class Bid {

    private String _host;
    private int _port;
    private short _qop;
    private short _targetRequires = -1;
    private short _targetSupports = -1;

    public String host() { return _host; }
    public int port() { return _port; }
    public short qop() { return _qop; }

    /** The options the target's transport requires, -1 when unknown. */
    public short targetTransportRequiresQop() { return _targetRequires; }

    /** The options the target's transport supports, -1 when unknown. */
    public short targetTransportSupportsQop() { return _targetSupports; }
}
