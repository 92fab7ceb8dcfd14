// Stand-in for the host ORB's transport connection (com.mivotro.vbroker.ProtocolEngine.Connection),
// which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

public interface Connection extends ProtocolConnection {

    /** Reads exactly amountToRead bytes; timeouts in 100 ns units, 0 for none. */
    void read(boolean messageProcessingStarted, boolean readingHeader, byte[] dest, int destOffset,
              int amountToRead, long timeout);

    void close();
}
