/*
 * Groups a transport component with AS and SAS layers and derives the compound support and require
 * masks by OR-ing the masks of those layers.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.orb.ORB;

/**
 * Compound mechanism. It supports and requires what its layers support and require; the
 * transport counts when it is a Mechanism.
 */
public class CompoundSecMechImpl extends MechanismImpl implements CompoundSecMechValue {

    private ComponentValue _transport;
    private ASMechValue _as;
    private SASMechValue _sas;

    public CompoundSecMechImpl(ORB orb, ComponentValue transport, ASMechValue as, SASMechValue sas) {
        // For example, AS supports 2 and SAS supports 4 give 6; the requires masks combine the
        // same way, and the casts bring the int results of | back to short.
        super((short) (as.target_supports() | sas.target_supports()),
              (short) (as.target_requires() | sas.target_requires()));
        _transport = transport;
        _as = as;
        _sas = sas;
        // A transport that is not a Mechanism carries no flags here and adds nothing.
        if (transport instanceof Mechanism) {
            Mechanism m = (Mechanism) transport;
            target_supports((short) (target_supports() | m.target_supports()));
            target_requires((short) (target_requires() | m.target_requires()));
        }
    }

    public ComponentValue transport_mech() {
        return _transport;
    }

    public ASMechValue as_mech() {
        return _as;
    }

    public SASMechValue sas_mech() {
        return _sas;
    }

    public String[] _truncatable_ids() {
        return new String[] { "IDL:borland.com/csiv2/CompoundSecMechValue:1.0" };
    }
}
