package com.borland.security.csiv2;

import org.omg.CORBA.portable.ValueBase;

/**
 * Abstract valuetype of a security mechanism: the association options a target supports and
 * requires.
 */
public interface Mechanism extends ValueBase {

    short target_supports();

    void target_supports(short supports);

    short target_requires();

    void target_requires(short requires);
}
