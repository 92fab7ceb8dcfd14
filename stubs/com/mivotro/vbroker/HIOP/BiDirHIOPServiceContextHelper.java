// Stand-in for the host ORB's helper of BiDirHIOPServiceContext
// (com.mivotro.vbroker.HIOP.BiDirHIOPServiceContextHelper), which no registry serves. It marshals
// struct { sequence<struct { string host; unsigned short port; string path; unsigned long reserved;
// }> listen_points; }.
package com.mivotro.vbroker.HIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class BiDirHIOPServiceContextHelper {

    public static BiDirHIOPServiceContext read(InputStream in) {
        ListenPoint[] points = new ListenPoint[in.read_ulong()];
        for (int i = 0; i < points.length; i++)
            points[i] = new ListenPoint(in.read_string(), in.read_ushort(), in.read_string(), in.read_ulong());
        return new BiDirHIOPServiceContext(points);
    }

    public static void write(OutputStream out, BiDirHIOPServiceContext value) {
        out.write_ulong(value.listen_points.length);
        for (int i = 0; i < value.listen_points.length; i++) {
            ListenPoint point = value.listen_points[i];
            out.write_string(point.host);
            out.write_ushort(point.port);
            out.write_string(point.path);
            out.write_ulong(point.reserved);
        }
    }
}
