/*
 * Wraps one GatekeeperSupportPolicy value so it can be passed as a CORBA out or inout argument;
 * reading, writing and the type code are all delegated to GatekeeperSupportPolicyHelper, and _read
 * replaces the held value.
 */
package com.borland.security.support.gatekeeper;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/*
 * Class GatekeeperSupportPolicyHolder
 *
 */
public final class GatekeeperSupportPolicyHolder implements Streamable {

    public GatekeeperSupportPolicy value;

    public GatekeeperSupportPolicyHolder() {
    }

    public GatekeeperSupportPolicyHolder(
                       final GatekeeperSupportPolicy initial) {
        this.value = initial;
    }

    public void _read(final InputStream in) {
        this.value = GatekeeperSupportPolicyHelper.read(in);
    }

    public void _write(final OutputStream out) {
        GatekeeperSupportPolicyHelper.write(out, this.value);
    }

    public TypeCode _type() {
        return GatekeeperSupportPolicyHelper.type();
    }

}
