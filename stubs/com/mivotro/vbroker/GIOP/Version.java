// Stand-in for the host ORB's GIOP version (com.mivotro.vbroker.GIOP.Version), which no registry
// serves.
package com.mivotro.vbroker.GIOP;

public final class Version {

    public byte major;
    public byte minor;

    public Version(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }
}
