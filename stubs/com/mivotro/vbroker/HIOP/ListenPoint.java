// Stand-in for the host ORB's HIOP listen point (com.mivotro.vbroker.HIOP.ListenPoint), which no
// registry serves. The port is an IDL unsigned short held in a Java short.
package com.mivotro.vbroker.HIOP;

public final class ListenPoint implements org.omg.CORBA.portable.IDLEntity {

    public String host;
    public short port;
    public String path;
    public int reserved;

    public ListenPoint(String host, short port, String path, int reserved) {
        this.host = host;
        this.port = port;
        this.path = path;
        this.reserved = reserved;
    }
}
