// Stand-in for the host ORB's ServerRequestInfo, which no registry serves: a request as it arrives,
// with its service contexts, operation, target (object and adapter id) and the policies of the
// target's POA; it keeps the reply service contexts the interceptors add.
package com.mivotro.vbroker.PortableInterceptor;

import org.omg.CORBA.Any;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;

public class ServerRequestInfoImpl extends RequestInfoImpl implements ServerRequestInfo {

    private String _operation;
    private byte[] _oid, _adapterId;
    private Policy[] _policies = new Policy[0];

    public ServerRequestInfoImpl(ServiceContext... request) {
        super(request);
    }

    public ServerRequestInfoImpl(String operation, byte[] oid, byte[] adapterId, Policy[] policies,
                                 ServiceContext... request) {
        super(request);
        _operation = operation;
        _oid = oid;
        _adapterId = adapterId;
        _policies = policies;
    }

    public String operation() { return _operation; }
    public byte[] object_id() { return _oid; }
    public byte[] adapter_id() { return _adapterId; }

    /** The POA's policy of the type. */
    public Policy get_server_policy(int type) {
        for (int i = 0; i < _policies.length; i++)
            if (_policies[i].policy_type() == type)
                return _policies[i];
        throw new INV_POLICY("No policy of type " + type);
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        add(false, sc, replace);
    }

    public Any sending_exception() { throw new NO_IMPLEMENT(); }
    public String server_id() { throw new NO_IMPLEMENT(); }
    public String orb_id() { throw new NO_IMPLEMENT(); }
    public String[] adapter_name() { throw new NO_IMPLEMENT(); }
    public String target_most_derived_interface() { throw new NO_IMPLEMENT(); }
    public void set_slot(int id, Any data) { throw new NO_IMPLEMENT(); }
    public boolean target_is_a(String id) { throw new NO_IMPLEMENT(); }
}
