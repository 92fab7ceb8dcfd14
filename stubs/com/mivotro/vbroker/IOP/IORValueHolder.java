// Stand-in for the host ORB's holder of a decoded IOR (com.mivotro.vbroker.IOP.IORValueHolder),
// which no registry serves.
package com.mivotro.vbroker.IOP;

public final class IORValueHolder {

    public IORValue value;

    public IORValueHolder(IORValue value) {
        this.value = value;
    }
}
