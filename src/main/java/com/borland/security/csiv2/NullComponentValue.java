package com.borland.security.csiv2;

import com.mivotro.vbroker.IOP.ComponentValue;

/**
 * Null transport component (TAG_NULL_TAG, 34): no transport protection.
 */
public interface NullComponentValue extends ComponentValue, Mechanism {
}
