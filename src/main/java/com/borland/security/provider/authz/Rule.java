package com.borland.security.provider.authz;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * A rule of a role: matches when all its assertions hold. Written as one line,
 * "attr=value, attr!=value".
 */
public class Rule implements Comparable {
    private Assertion[] _as;

    public Rule(Assertion[] as) {
        _as = as;
    }

    /**
     * True if every assertion holds for the attribute values in attrs (a String or a Set each).
     */
    public boolean matches(Map attrs) {
        for (int i = 0; i < _as.length; i++) {
            Object v = attrs.get(_as[i]._attr);
            if (v instanceof Set ? !_as[i].matches((Set) v) : !_as[i].matches((String) v))
                return false;
        }
        return true;
    }

    public void write(PrintWriter outs) throws IOException {
        outs.println("    " + this);
    }

    public boolean equals(Object o) {
        return (o instanceof Rule) && Arrays.equals(_as, ((Rule) o)._as);
    }

    /**
     * Orders rules by their text.
     */
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _as.length; i++)
            sb.append(i == 0 ? "" : ", ").append(_as[i]);
        return sb.toString();
    }
}
