/*
 * Builds ServerQoPConfig values for the two IDL factories and for unmarshalling. Each path starts
 * from a fresh Config and sets only the members its factory names, so the rest keep their
 * defaults. read_value hands an empty Config to the stream, which fills it from the wire.
 */
package com.borland.security.csiv2;

import java.io.Serializable;

/**
 * Default value factory of ServerQoPConfig. Members a factory does not name keep their defaults.
 */
public class ServerQoPConfigDefaultFactory implements ServerQoPConfigValueFactory {

    /**
     * The concrete type that all three methods create; it adds nothing to ServerQoPConfig.
     */
    static class Config extends ServerQoPConfig {
    }

    public ServerQoPConfig create(boolean disable, short transport, boolean supportIdentityAssertion,
                                  AccessPolicyManager access_manager) {
        ServerQoPConfig c = new Config();
        c.disable = disable;
        c.transport = transport;
        c.supportIdentityAssertion = supportIdentityAssertion;
        c.access_manager = access_manager;
        return c;
    }

    /**
     * Unlike create, this takes an identity type, a client trust flag and a realm list instead of
     * supportIdentityAssertion; the realm array is stored without copying.
     */
    public ServerQoPConfig createConfig(boolean disable, short transport, short requiredIdentityType,
                                        boolean trustInClient, String[] realms, AccessPolicyManager access_manager) {
        ServerQoPConfig c = new Config();
        c.disable = disable;
        c.transport = transport;
        c.requiredIdentityType = requiredIdentityType;
        c.trustInClient = trustInClient;
        c.realms = realms;
        c.access_manager = access_manager;
        return c;
    }

    public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream in) {
        return in.read_value(new Config());
    }
}
