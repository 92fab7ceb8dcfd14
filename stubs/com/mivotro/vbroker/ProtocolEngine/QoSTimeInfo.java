// Stand-in for the host ORB's send-time report of a connection
// (com.mivotro.vbroker.ProtocolEngine.QoSTimeInfo), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface QoSTimeInfo {

    long getActualSendTime();

    void setActualSendTime(long actualSendTime);
}
