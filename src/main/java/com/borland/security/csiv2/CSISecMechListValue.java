package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;

/**
 * CSIv2 mechanism list component (TAG_CSI_SEC_MECH_LIST, 33).
 */
public interface CSISecMechListValue extends ComponentValue {

    CompoundSecMechValue[] getMechs();
}
