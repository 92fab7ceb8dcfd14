// Stand-in for the host ORB's decoded IOR profile (com.mivotro.vbroker.IOP.ProfileValue), which no
// registry serves.
package com.mivotro.vbroker.IOP;

public interface ProfileValue {

    /** The profile tag, 0 for IIOP. */
    int tag();
}
