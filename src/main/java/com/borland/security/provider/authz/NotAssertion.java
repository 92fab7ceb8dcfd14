/*
 * A negated attribute test, written as attr!=value, matches a single value that differs and a
 * value set lacking the value; e.g. group!=admin matches {"users"} but not {"admin","users"}.
 */
package com.borland.security.provider.authz;

import java.util.Set;

/**
 * Class for creating Assertion parts that are negated ("!= xyz")
 */
public class NotAssertion extends Assertion {

    public NotAssertion(String attr, String val) {
        super(attr, val);
    }

    /**
     * Equal only to another NotAssertion with the same attribute and value.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof NotAssertion) {
            NotAssertion that = (NotAssertion) o;
            return ((_attr.equals(that._attr)) &&
                    (_value.equals(that._value)));
        }
        return false;
    }

    public boolean matches(String v) {
        return !(_value.equals(v));
    }

    public boolean matches(Set s) {
        return !(s.contains(_value));
    }

    public String toString() {
        return _attr + "!=" + _value;
    }

}
