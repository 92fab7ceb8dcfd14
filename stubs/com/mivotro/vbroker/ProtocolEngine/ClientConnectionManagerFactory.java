// Stand-in for the host ORB's factory of a client connection manager type
// (com.mivotro.vbroker.ProtocolEngine.ClientConnectionManagerFactory), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface ClientConnectionManagerFactory {

    /** A connection manager configured under the property prefix. */
    ClientConnectionManager create(String prefix);
}
