package com.borland.security.csiv2;

import org.omg.CORBA.Policy;

/**
 * Policy (type 1447646098) carrying a POA's or the ORB's server QoP configuration.
 */
public interface ServerQoPPolicy extends Policy {

    ServerQoPConfig config();
}
