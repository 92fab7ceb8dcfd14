// Stand-in for the host ORB's IORInfo (com.mivotro.vbroker.PortableInterceptor.IORInfoImpl), which
// no registry serves: the POA's name and policies and the reference being built, handed to IOR
// interceptors. It keeps the server request interceptors added for the POA.
package com.mivotro.vbroker.PortableInterceptor;

import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.IOP.IORValueHolder;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class IORInfoImpl extends LocalObject implements IORInfoExt {

    /** The reference being built. */
    public IORValueHolder ior_holder;

    private final String _poaName;
    private final Policy[] _policies;
    private final List _interceptors = new ArrayList();

    public IORInfoImpl(String poaName, Policy[] policies, IORValue ior) {
        _poaName = poaName;
        _policies = policies;
        ior_holder = new IORValueHolder(ior);
    }

    public Policy get_effective_policy(int type) {
        for (int i = 0; i < _policies.length; i++)
            if (_policies[i].policy_type() == type)
                return _policies[i];
        throw new INV_POLICY("No policy of type " + type);
    }

    public void add_ior_component(TaggedComponent component) {
        throw new NO_IMPLEMENT();
    }

    public void add_ior_component_to_profile(TaggedComponent component, int profileId) {
        throw new NO_IMPLEMENT();
    }

    public String full_poa_name() {
        return _poaName;
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) {
        _interceptors.add(interceptor);
    }

    /** The server request interceptors added for the POA. */
    public List server_request_interceptors() {
        return _interceptors;
    }
}
