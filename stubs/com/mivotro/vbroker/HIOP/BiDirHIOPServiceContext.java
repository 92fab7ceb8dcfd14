// Stand-in for the host ORB's BiDir HIOP service context body
// (com.mivotro.vbroker.HIOP.BiDirHIOPServiceContext), which no registry serves.
package com.mivotro.vbroker.HIOP;

public final class BiDirHIOPServiceContext implements org.omg.CORBA.portable.IDLEntity {

    public ListenPoint[] listen_points;

    public BiDirHIOPServiceContext(ListenPoint[] listen_points) {
        this.listen_points = listen_points;
    }
}
