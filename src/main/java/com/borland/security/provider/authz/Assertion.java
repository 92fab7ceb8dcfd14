package com.borland.security.provider.authz;

import java.util.Set;

/**
 * Part of a rule: attribute attr has value ("attr=value").
 */
public class Assertion {
    String _attr;
    String _value;

    public Assertion(String attr, String value) {
        _attr = attr;
        _value = value;
    }

    /**
     * Equal only to an Assertion of the same class with the same attribute and value.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        Assertion that = (Assertion) o;
        return _attr.equals(that._attr) && _value.equals(that._value);
    }

    /**
     * True if v is _value; false for null.
     */
    public boolean matches(String v) {
        return _value.equals(v);
    }

    /**
     * True if the set holds _value.
     */
    public boolean matches(Set s) {
        return s.contains(_value);
    }

    public String toString() {
        return _attr + "=" + _value;
    }
}
