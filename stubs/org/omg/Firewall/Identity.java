// OMG CORBA Firewall IDL type that no served jar holds, written from its IDL shape:
// struct Identity { short tag; sequence<octet> data; };
package org.omg.Firewall;

import org.omg.CORBA.portable.IDLEntity;

public final class Identity implements IDLEntity {

    public short tag;
    public byte[] data;

    public Identity() {
    }

    public Identity(short tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }
}
