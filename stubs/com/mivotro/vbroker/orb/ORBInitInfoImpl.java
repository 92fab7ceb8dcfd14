// Stand-in for the host ORB's ORBInitInfoExt, which no registry serves: what the stand-in ORB hands
// its initializers. Initial references go to the ORB's map, interceptors and policy factories are
// kept on the ORB, the codec factory is the JacORB engine's.
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

class ORBInitInfoImpl extends LocalObject implements ORBInitInfoExt {

    private final ORB _orb;
    private final String[] _args;

    ORBInitInfoImpl(ORB orb, String[] args) {
        _orb = orb;
        _args = args == null ? new String[0] : args;
    }

    public org.omg.CORBA.ORB orb() {
        return _orb;
    }

    public String[] arguments() {
        return _args;
    }

    /**
     * In this stub orb_id is a fixed value, whereas a PortableInterceptor ORBInitInfo gives the
     * ORB id passed to ORB.init.
     */
    public String orb_id() {
        return "";
    }

    public CodecFactory codec_factory() {
        try {
            return CodecFactoryHelper.narrow(_orb.engine().resolve_initial_references("CodecFactory"));
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new INTERNAL(e.toString());
        }
    }

    /**
     * This stub makes no check, whereas ORBInitInfo raises InvalidName for an empty or already
     * registered id.
     */
    public void register_initial_reference(String id, org.omg.CORBA.Object obj) {
        _orb.register_initial_reference(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            return _orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) {
        _orb.clientRequestInterceptors().add(i);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor i) {
        _orb.serverRequestInterceptors().add(i);
    }

    public void add_ior_interceptor(IORInterceptor i) {
        _orb.iorInterceptors().add(i);
    }

    public int allocate_slot_id() {
        return _orb.allocateSlot();
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        _orb.policyFactories().put(Integer.valueOf(type), factory);
    }
}
