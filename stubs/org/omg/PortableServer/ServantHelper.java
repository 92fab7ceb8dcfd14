// Stand-in for the host ORB's marshalling of a PortableServer::Servant (native in IDL), which
// jacorb-omgapi does not hold: the servant goes on the wire as the reference of the object it
// incarnates, nil for none.
package org.omg.PortableServer;

import org.omg.CORBA.portable.OutputStream;

public final class ServantHelper {

    public static void write(OutputStream out, Servant servant) {
        out.write_Object(servant == null ? null : servant._this_object());
    }
}
