/*
 * Runs the access-policy types both over IIOP and collocated, with servants whose InvokeHandler
 * reads arguments and writes replies by hand, in the order the stubs marshal them. The orb, root
 * POA and client fields come from Fixtures.Servers. remote publishes a servant in the server ORB
 * and parses its string reference in the client ORB. Another test round-trips a ServerQoPConfig
 * through a CDR stream and through Anys, and checks that its realm list takes part in equality.
 */
package com.borland.security.csiv2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.borland.security.Fixtures;
import com.mivotro.vbroker.CORBA.portable.OutputStream;


import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.ObjectIdHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

class AccessPolicyTest extends Fixtures.Servers {

    /** An access policy servant: operation "op" needs role "admin" and runs as "system". */
    static class PolicyServant extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] {ObjectAccessPolicyHelper.id()};
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Both operations take one string argument, read before the reply is built. Only "op"
            // is known: it gets run-as "system" and role admin, and any other name gets an empty
            // string or an empty list.
            boolean known = in.read_string().equals("op");
            org.omg.CORBA.portable.OutputStream out = rh.createReply();
            // Any operation name other than getRunAsRole is answered as getRequiredRoles.
            if (op.equals("getRunAsRole"))
                out.write_string(known ? "system" : "");
            else
                StringSeqHelper.write(out, known ? new String[] {"admin"} : new String[0]);
            return out;
        }
    }

    /** A manager servant whose policy is the given one for object id "obj" and client "bob". */
    static class ManagerServant extends Servant implements InvokeHandler {
        /**
         * Returned only for the matching request, and set by the test before any call.
         */
        ObjectAccessPolicy _policy;

        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] {AccessPolicyManagerHelper.id()};
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            org.omg.CORBA.portable.OutputStream out = rh.createReply();
            // _get_domain is the getter for the domain attribute. Every other operation is read as
            // getAccessPolicy.
            if (op.equals("_get_domain")) {
                out.write_string("corp");
            } else {
                // The servant reference is read and dropped. Then the two octet sequences follow,
                // and _policy comes back only if they read as obj and bob, otherwise a null
                // reference.
                in.read_Object();
                String oid = new String(ObjectIdHelper.read(in));
                String name = new String(OctetSeqHelper.read(in));
                ObjectAccessPolicyHelper.write(out, oid.equals("obj") && name.equals("bob") ? _policy : null);
            }
            return out;
        }
    }

    /** A stub in the client ORB on the object the servant incarnates in the server ORB. */
    static org.omg.CORBA.Object remote(Servant servant) throws Exception {
        // Going through a string reference parsed by the client ORB gives a remote stub, not a
        // collocated one.
        return client.string_to_object(orb.object_to_string(root.servant_to_reference(servant)));
    }

    @Test
    void policyAndManagerOverIiop() throws Exception {
        ObjectAccessPolicy policy = ObjectAccessPolicyHelper.unchecked_narrow(remote(new PolicyServant()));
        assertArrayEquals(new String[] {"admin"}, policy.getRequiredRoles("op"));
        assertEquals("system", policy.getRunAsRole("op"));

        ManagerServant manager = new ManagerServant();
        manager._policy = policy;
        // The stub is built by hand and given the remote reference's delegate, so calls marshal
        // through the stub's own code.
        _AccessPolicyManagerStub stub = new _AccessPolicyManagerStub();
        stub._set_delegate(((org.omg.CORBA.portable.ObjectImpl) remote(manager))._get_delegate());
        assertEquals("corp", stub.domain());
        // The null servant is sent as a null object reference. The returned policy reference leads
        // back to the PolicyServant.
        ObjectAccessPolicy got = stub.getAccessPolicy(null, "obj".getBytes(), "bob".getBytes());
        assertArrayEquals(new String[] {"admin"}, got.getRequiredRoles("op"));
        // "other" is not "op", so the run-as role comes back as an empty string.
        assertEquals("", got.getRunAsRole("other"));
    }

    @Test
    void serverQoPConfigThroughStreamAndAny() throws Exception {
        // Registered so that reading the value type back can create a ServerQoPConfig instance.
        orb.register_value_factory(ServerQoPConfigHelper.id(), new ServerQoPConfigDefaultFactory());
        _AccessPolicyManagerStub apm = new _AccessPolicyManagerStub();
        // This reference has no servant behind it. It is only marshaled with the config, never
        // invoked.
        apm._set_delegate(((org.omg.CORBA.portable.ObjectImpl)
                root.create_reference(AccessPolicyManagerHelper.id()))._get_delegate());
        ServerQoPConfig config = ServerQoPConfigHelper.createConfig(orb, false, (short) 6,
                ServerQoPConfig.UP, true, new String[] {"corp", "lab"}, apm);

        OutputStream out = orb.create_cdr_output_stream();
        ServerQoPConfigHelper.write(out, config);
        ServerQoPConfig back = ServerQoPConfigHelper.read(orb.create_cdr_input_stream(out.toByteArray()));
        assertEquals(config, back);

        Any any = orb.create_any();
        ServerQoPConfigHelper.insert(any, config);
        assertEquals(config, ServerQoPConfigHelper.extract(any));
        Any fromWire = orb.create_any();
        // The Any is filled straight from the stream bytes with the helper's type code, not
        // through insert.
        fromWire.read_value(orb.create_cdr_input_stream(out.toByteArray()), ServerQoPConfigHelper.type());
        assertEquals(config, ServerQoPConfigHelper.extract(fromWire));
        // This config differs only in a null realm list, so equality must compare that field.
        assertNotEquals(config, ServerQoPConfigHelper.createConfig(orb, false, (short) 6,
                ServerQoPConfig.UP, true, null, apm));
    }

    @Test
    void collocatedPolicyAnswersThroughItsInvokeHandler() throws Exception {
        // The reference lives in the same ORB as its servant, so the stub's calls are answered by
        // PolicyServant's _invoke without a remote connection.
        ObjectAccessPolicy policy = ObjectAccessPolicyHelper.unchecked_narrow(root.servant_to_reference(new PolicyServant()));
        assertArrayEquals(new String[] {"admin"}, policy.getRequiredRoles("op"));
        assertEquals("system", policy.getRunAsRole("op"));
    }
}
