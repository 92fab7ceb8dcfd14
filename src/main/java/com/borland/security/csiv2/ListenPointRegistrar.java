package com.borland.security.csiv2;

import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.mivotro.vbroker.IIOP.ProfileImpl;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.LocalObject;

/**
 * Initial reference "VBListenPointRegistrar": the profile each secure listener publishes, by the
 * name of its server engine.
 */
public class ListenPointRegistrar extends LocalObject {

    private final Map _profiles = new HashMap();

    /** The profile registered for the engine, or null. */
    public synchronized ProfileBodyValue getProfile(String engine) {
        return (ProfileBodyValue) _profiles.get(engine);
    }

    public synchronized void registerProfile(String engine, ProfileImpl profile) {
        _profiles.put(engine, profile);
    }
}
