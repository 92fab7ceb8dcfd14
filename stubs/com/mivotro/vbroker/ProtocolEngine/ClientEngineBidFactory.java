// Stand-in for the host ORB's bid plug-in of a client engine
// (com.mivotro.vbroker.ProtocolEngine.ClientEngineBidFactory), which no registry serves.
package com.mivotro.vbroker.ProtocolEngine;

import com.mivotro.vbroker.IOP.ProfileValue;

public interface ClientEngineBidFactory {

    /** The bid of the engine for the profile. */
    ManagedClientEngineBid create(ClientEngine engine, ProfileValue profile);
}
