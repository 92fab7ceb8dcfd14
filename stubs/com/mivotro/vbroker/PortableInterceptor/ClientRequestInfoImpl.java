// Stand-in for the host ORB's ClientRequestInfo, which no registry serves: a request about to be
// sent to a target object (target and effective target alike, with the object's own policies);
// it keeps the request service contexts the interceptors add.
package com.mivotro.vbroker.PortableInterceptor;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;

public class ClientRequestInfoImpl extends RequestInfoImpl implements ClientRequestInfo {

    private final org.omg.CORBA.Object _target;

    public ClientRequestInfoImpl(org.omg.CORBA.Object target) {
        super(new ServiceContext[0]);
        _target = target;
    }

    public org.omg.CORBA.Object target() {
        return _target;
    }

    public org.omg.CORBA.Object effective_target() {
        return _target;
    }

    public void add_request_service_context(ServiceContext sc, boolean replace) {
        add(true, sc, replace);
    }

    public TaggedProfile effective_profile() { throw new NO_IMPLEMENT(); }
    public Any received_exception() { throw new NO_IMPLEMENT(); }
    public String received_exception_id() { throw new NO_IMPLEMENT(); }
    public TaggedComponent get_effective_component(int id) { throw new NO_IMPLEMENT(); }
    public TaggedComponent[] get_effective_components(int id) { throw new NO_IMPLEMENT(); }
    public Policy get_request_policy(int type) { throw new NO_IMPLEMENT(); }
}
