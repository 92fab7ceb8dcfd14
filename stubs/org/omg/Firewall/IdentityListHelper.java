// OMG CORBA Firewall IDL type that no served jar holds, written from its IDL shape:
// typedef sequence<Identity> IdentityList;
package org.omg.Firewall;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class IdentityListHelper {

    public static Identity[] read(InputStream in) {
        Identity[] list = new Identity[in.read_ulong()];
        for (int i = 0; i < list.length; i++) {
            short tag = in.read_short();
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            list[i] = new Identity(tag, data);
        }
        return list;
    }

    public static void write(OutputStream out, Identity[] list) {
        out.write_ulong(list.length);
        for (Identity id : list) {
            out.write_short(id.tag);
            out.write_ulong(id.data.length);
            out.write_octet_array(id.data, 0, id.data.length);
        }
    }
}
