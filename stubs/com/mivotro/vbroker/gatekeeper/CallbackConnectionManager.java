// Stand-in for the host ORB's gatekeeper callback connection manager
// (com.mivotro.vbroker.gatekeeper.CallbackConnectionManager), which no registry serves: its listen
// host and the profile its callback listeners publish.
package com.mivotro.vbroker.gatekeeper;

import com.mivotro.vbroker.IOP.ProfileValue;

public class CallbackConnectionManager {

    private final String _host;
    private ProfileValue _profile;

    public CallbackConnectionManager(String host) {
        _host = host;
    }

    public String getHostName() {
        return _host;
    }

    /** The published profile, or null. */
    public ProfileValue profile() {
        return _profile;
    }

    public void profile(ProfileValue profile) {
        _profile = profile;
    }
}
