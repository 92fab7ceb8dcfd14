package com.borland.security.support.gatekeeper;

/**
 * The mechanism the gatekeeper has chosen for the current call: indexes into the target's IOR
 * (profile, mech list component, compound mechanism; mechanism_index below 0 for no choice), the
 * QoP to use and the address to connect to.
 */
public class PeerInfo {

    public int profile_index;
    public int component_index;
    public int mechanism_index;
    public short required_qop;
    public String host;
    public int port;
}
