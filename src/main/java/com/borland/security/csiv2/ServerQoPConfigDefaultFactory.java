package com.borland.security.csiv2;

import java.io.Serializable;

import org.omg.CORBA_2_3.portable.InputStream;

/**
 * The ServerQoPConfig value factory: makes configs and unmarshals them.
 */
public class ServerQoPConfigDefaultFactory implements ServerQoPConfigValueFactory {

  /** A config with requiredIdentityType NO_ID, trustInClient false and realms null. */
  public ServerQoPConfig create(boolean disable, short transport,
      boolean supportIdentityAssertion, AccessPolicyManager access_manager) {
    ServerQoPConfig config = new Impl();
    config.disable = disable;
    config.transport = transport;
    config.supportIdentityAssertion = supportIdentityAssertion;
    config.access_manager = access_manager;
    return config;
  }

  /** A config with supportIdentityAssertion false. */
  public ServerQoPConfig createConfig(boolean disable, short transport,
      short requiredIdentityType, boolean trustInClient, String[] realms,
      AccessPolicyManager access_manager) {
    ServerQoPConfig config = create(disable, transport, false, access_manager);
    config.requiredIdentityType = requiredIdentityType;
    config.trustInClient = trustInClient;
    config.realms = realms;
    return config;
  }

  public Serializable read_value(InputStream in) {
    return in.read_value(new Impl());
  }

  /** The concrete ServerQoPConfig. */
  static class Impl extends ServerQoPConfig {
  }
}
