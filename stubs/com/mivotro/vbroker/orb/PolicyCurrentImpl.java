// Stand-in for the host ORB's policy current (initial reference "PolicyCurrent"), which no registry
// serves and JacORB does not offer: the policy overrides of the calling thread.
package com.mivotro.vbroker.orb;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyCurrent;
import org.omg.CORBA.SetOverrideType;

public class PolicyCurrentImpl extends LocalObject implements PolicyCurrent {

    private final ThreadLocal _overrides = ThreadLocal.withInitial(ArrayList::new);

    /** The thread's overrides of the types; all of them for an empty list. */
    public Policy[] get_policy_overrides(int[] types) {
        List result = new ArrayList();
        for (Object o : (List) _overrides.get()) {
            Policy p = (Policy) o;
            for (int i = 0; i < types.length && !result.contains(p); i++)
                if (p.policy_type() == types[i])
                    result.add(p);
            if (types.length == 0)
                result.add(p);
        }
        return (Policy[]) result.toArray(new Policy[0]);
    }

    /** SET_OVERRIDE replaces the thread's overrides, ADD_OVERRIDE replaces those of the same types. */
    public void set_policy_overrides(Policy[] policies, SetOverrideType type) {
        List list = (List) _overrides.get();
        if (type == SetOverrideType.SET_OVERRIDE)
            list.clear();
        for (int i = 0; i < policies.length; i++) {
            for (int j = list.size() - 1; j >= 0; j--)
                if (((Policy) list.get(j)).policy_type() == policies[i].policy_type())
                    list.remove(j);
            list.add(policies[i]);
        }
    }
}
