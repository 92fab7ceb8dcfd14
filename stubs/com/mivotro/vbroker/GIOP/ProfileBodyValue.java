// Stand-in for the host ORB's GIOP profile body (com.mivotro.vbroker.GIOP.ProfileBodyValue), which
// no registry serves: the GIOP version of a profile.
package com.mivotro.vbroker.GIOP;

import com.mivotro.vbroker.IOP.ProfileValue;

public abstract class ProfileBodyValue implements ProfileValue {

    public Version version;
}
