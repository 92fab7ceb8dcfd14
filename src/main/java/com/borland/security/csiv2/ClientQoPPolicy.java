package com.borland.security.csiv2;

import org.omg.CORBA.Policy;

/**
 * Policy (type 1447646097) carrying an object's or the ORB's client QoP configuration.
 */
public interface ClientQoPPolicy extends Policy {

    ClientQoPConfig config();
}
