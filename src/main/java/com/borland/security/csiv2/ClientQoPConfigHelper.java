/*
 * Supplies the TypeCode of the ClientQoPConfig valuetype and moves values into and out of an Any
 * with it. type() builds the TypeCode once, under the class lock, from the singleton ORB, with the
 * transport member typed by TransportQoPHelper and trustInTarget as boolean; insert and extract
 * both use that cached TypeCode.
 */
package com.borland.security.csiv2;

import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

/**
 * Any and TypeCode helper for ClientQoPConfig, keyed by its repository id.
 */
public final class ClientQoPConfigHelper {

    /**
     * Built lazily by type() and kept for the life of the class.
     */
    private static TypeCode _type;

    public static void insert(Any any, ClientQoPConfig value) {
        any.insert_Value(value, type());
    }

    /**
     * A non-equivalent type gives BAD_TYPECODE. A matching type holding some other class, or
     * none, gives BAD_PARAM.
     */
    public static ClientQoPConfig extract(Any any) {
        // Equivalence rather than equality, so an alias of the same value type is accepted.
        if (!any.type().equivalent(type()))
            throw new BAD_TYPECODE();
        Serializable valuetype = any.extract_Value();
        if (valuetype instanceof ClientQoPConfig)
            return (ClientQoPConfig) valuetype;
        throw new BAD_PARAM("error extracting com.borland.security.csiv2.ClientQoPConfig from any");
    }

    /**
     * synchronized so concurrent first calls cannot build two TypeCodes. The member order must
     * stay transport then trustInTarget, the order in which ClientQoPConfig reads and writes them.
     */
    public static synchronized TypeCode type() {
        if (_type == null) {
            ValueMember[] members = {
                new ValueMember("transport", "IDL:borland.com/csiv2/ClientQoPConfig/transport:1.0", id(), "1.0",
                                TransportQoPHelper.type(), null, PUBLIC_MEMBER.value),
                new ValueMember("trustInTarget", "IDL:borland.com/csiv2/ClientQoPConfig/trustInTarget:1.0", id(), "1.0",
                                ORB.init().get_primitive_tc(TCKind.tk_boolean), null, PUBLIC_MEMBER.value)};
            _type = ORB.init().create_value_tc(id(), "ClientQoPConfig", org.omg.CORBA.VM_NONE.value,
                                               null, members);
        }
        return _type;
    }

    public static String id() {
        return "IDL:borland.com/csiv2/ClientQoPConfig:1.0";
    }
}
