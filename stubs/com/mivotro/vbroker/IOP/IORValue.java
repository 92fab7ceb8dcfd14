// Stand-in for the host ORB's decoded IOR (com.mivotro.vbroker.IOP.IORValue), which no registry
// serves: its profiles.
package com.mivotro.vbroker.IOP;

public class IORValue {

    public ProfileValue[] profiles;

    public IORValue(ProfileValue[] profiles) {
        this.profiles = profiles;
    }
}
