/*
 * Marshals GatekeeperSupportPolicy references as CORBA object references, and supplies their
 * interface TypeCode and repository id.
 */
package com.borland.security.support.gatekeeper;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class GatekeeperSupportPolicyHelper {

    private static TypeCode _type;

    public static GatekeeperSupportPolicy read(InputStream in) {
        return (GatekeeperSupportPolicy) in.read_Object();
    }

    public static void write(OutputStream out, GatekeeperSupportPolicy value) {
        out.write_Object(value);
    }

    /**
     * Built lazily on the first call from the ORB singleton and then reused; synchronized so
     * concurrent first calls share one TypeCode.
     */
    public static synchronized TypeCode type() {
        if (_type == null)
            _type = ORB.init().create_interface_tc(id(), "GatekeeperSupportPolicy");
        return _type;
    }

    public static String id() {
        return "IDL:borland.com/support/gatekeeper/GatekeeperSupportPolicy:1.0";
    }
}
