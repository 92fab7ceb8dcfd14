// Stand-in for the host ORB's TCP connection info (com.mivotro.vbroker.orb.TcpConnectionInfo),
// which no registry serves.
package com.mivotro.vbroker.orb;

public interface TcpConnectionInfo {

    String getHostName();

    int getPortNumber();
}
