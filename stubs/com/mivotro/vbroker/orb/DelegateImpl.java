// Stand-in for the host ORB's object reference delegate (com.mivotro.vbroker.orb.DelegateImpl),
// which no registry serves: the policies of a reference are its overrides (policyHelper()).
// It makes no remote calls.
package com.mivotro.vbroker.orb;

import com.mivotro.vbroker.qos.PolicyHelper;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.Policy;
import org.omg.CORBA.Request;

/**
 * Answers reference calls from a local ORB and its policy overrides, sending no request to a
 * target.
 */
public class DelegateImpl extends org.omg.CORBA.portable.Delegate {

    private final ORB _orb;
    private final PolicyHelper _policies = new PolicyHelper();

    public DelegateImpl(ORB orb) {
        _orb = orb;
    }

    /** The overrides of the reference. */
    public PolicyHelper policyHelper() {
        return _policies;
    }

    /** The override of the type; INV_POLICY if there is none. */
    public Policy get_policy(org.omg.CORBA.Object self, int type) {
        // Only the overrides are consulted, unlike a full ORB, whose effective policy also draws
        // on ORB-level and thread-level policies.
        Policy p = _policies.get_policy(type);
        if (p == null)
            throw new INV_POLICY("No policy of type " + type);
        return p;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return _orb;
    }

    public org.omg.CORBA.InterfaceDef get_interface(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public String repository_id(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        throw new NO_IMPLEMENT();
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT();
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Only the same Java object counts as equivalent here, whereas a full ORB also compares
        // the references' targets.
        return self == other;
    }

    public int hash(org.omg.CORBA.Object self, int max) {
        return System.identityHashCode(self) % (max + 1);
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result) {
        throw new NO_IMPLEMENT();
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                  NVList args, NamedValue result, ExceptionList exceptions,
                                  ContextList contexts) {
        throw new NO_IMPLEMENT();
    }
}
