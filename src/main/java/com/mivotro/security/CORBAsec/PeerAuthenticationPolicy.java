package com.mivotro.security.CORBAsec;

import org.omg.CORBA.Policy;

/**
 * Policy (type 1447646096) on trust in the SSL peer: 3 and 4 require the peer's certificate,
 * 4 also advertises trust in the client.
 */
public interface PeerAuthenticationPolicy extends Policy {

    short value();
}
