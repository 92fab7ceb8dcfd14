package com.borland.security.csiv2;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.StreamableValue;

/**
 * Client QoP settings: the transport (0 none, 1 SSL) and whether the target must prove its
 * identity. A valuetype, so that it travels in an Any (ClientQoPConfigHelper).
 */
public abstract class ClientQoPConfig implements StreamableValue {

    public short transport;
    public boolean trustInTarget;

    public TypeCode _type() {
        return ClientQoPConfigHelper.type();
    }

    /**
     * The member order of ClientQoPConfigHelper.type().
     */
    public void _read(InputStream inputStream) {
        transport = inputStream.read_short();
        trustInTarget = inputStream.read_boolean();
    }

    public void _write(OutputStream outputStream) {
        outputStream.write_short(transport);
        outputStream.write_boolean(trustInTarget);
    }

    public String[] _truncatable_ids() {
        return new String[] { ClientQoPConfigHelper.id() };
    }
}
