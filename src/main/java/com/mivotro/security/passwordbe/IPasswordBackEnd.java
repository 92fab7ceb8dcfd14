package com.mivotro.security.passwordbe;

import java.util.Properties;

import org.omg.CORBA.ORB;

/**
 * Life cycle of a local password back end: the activator calls init with the
 * vbroker.security.&lt;CustomDB|RemoteDB&gt;.* properties (prefix stripped) and destroy when the
 * servant is etherealized.
 */
public interface IPasswordBackEnd {

  void init(ORB orb, Properties properties) throws InitializationException;

  void destroy();
}
