package com.borland.security.csiv2;

/**
 * Base of the security mechanisms: the association options a target supports and requires.
 */
public class MechanismImpl implements Cloneable {

    private short _supports;
    private short _requires;

    public MechanismImpl(short supports, short requires) {
        _supports = supports;
        _requires = requires;
    }

    public short target_supports() {
        return _supports;
    }

    public void target_supports(short supports) {
        _supports = supports;
    }

    public short target_requires() {
        return _requires;
    }

    public void target_requires(short requires) {
        _requires = requires;
    }
}
