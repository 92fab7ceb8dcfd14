// Stand-in for the host ORB's ServerRequestInfo, which no registry serves: a request as it arrives,
// with its service contexts; it keeps the reply service contexts the interceptors add.
package com.mivotro.vbroker.PortableInterceptor;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {

    public ServerRequestInfoImpl(ServiceContext... request) {
        super(request);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        add(false, sc, replace);
    }

    public Any sending_exception() { throw new NO_IMPLEMENT(); }
    public String server_id() { throw new NO_IMPLEMENT(); }
    public String orb_id() { throw new NO_IMPLEMENT(); }
    public String[] adapter_name() { throw new NO_IMPLEMENT(); }
    public byte[] object_id() { throw new NO_IMPLEMENT(); }
    public byte[] adapter_id() { throw new NO_IMPLEMENT(); }
    public String target_most_derived_interface() { throw new NO_IMPLEMENT(); }
    public Policy get_server_policy(int type) { throw new NO_IMPLEMENT(); }
    public void set_slot(int id, Any data) { throw new NO_IMPLEMENT(); }
    public boolean target_is_a(String id) { throw new NO_IMPLEMENT(); }
}
