// Stand-in for the host ORB's server engine (com.mivotro.vbroker.ProtocolEngine.ServerEngine), which
// no registry serves: its name, listen host, proxy host and the profile its POAs publish.
package com.mivotro.vbroker.ProtocolEngine;

import com.mivotro.vbroker.IOP.ProfileValue;

public class ServerEngine {

    private final String _name;
    private final String _host;
    private final String _proxyHost;
    private ProfileValue _profile;

    public ServerEngine(String name, String host, String proxyHost) {
        _name = name;
        _host = host;
        _proxyHost = proxyHost;
    }

    public String getName() {
        return _name;
    }

    public String getHostName() {
        return _host;
    }

    public String getProxyHostName() {
        return _proxyHost;
    }

    /** The engine's profile, or null. */
    public ProfileValue profile() {
        return _profile;
    }

    public void profile(ProfileValue profile) {
        _profile = profile;
    }
}
