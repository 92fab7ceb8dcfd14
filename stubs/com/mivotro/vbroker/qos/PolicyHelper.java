// Stand-in for the host ORB's per-reference policy overrides (com.mivotro.vbroker.qos.PolicyHelper),
// which no registry serves: it keeps the overrides set on an object reference.
package com.mivotro.vbroker.qos;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;

public class PolicyHelper {

    private final List _overrides = new ArrayList();

    /** SET_OVERRIDE replaces the overrides, ADD_OVERRIDE replaces those of the same types. */
    public synchronized void set_policy_overrides(Policy[] policies, SetOverrideType type) {
        if (type == SetOverrideType.SET_OVERRIDE)
            _overrides.clear();
        for (int i = 0; i < policies.length; i++) {
            for (int j = _overrides.size() - 1; j >= 0; j--)
                if (((Policy) _overrides.get(j)).policy_type() == policies[i].policy_type())
                    _overrides.remove(j);
            _overrides.add(policies[i]);
        }
    }

    /** The override of the type, or null. */
    public synchronized Policy get_policy(int type) {
        for (int i = 0; i < _overrides.size(); i++)
            if (((Policy) _overrides.get(i)).policy_type() == type)
                return (Policy) _overrides.get(i);
        return null;
    }
}
