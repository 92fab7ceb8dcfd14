package com.borland.security.provider;

import com.borland.security.spi.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A user of a realm known by a distinguished name, e.g. from a directory.
 */
public class DNPrincipal extends UserPrincipal {

    private Map _dn;

    /**
     * @param dnAttributes the attributes of the user's DN, as parseDN gives them
     */
    public DNPrincipal(String user, Target target, Map dnAttributes) {
        super(user, target);
        _dn = dnAttributes;
    }

    public Map getAsMap() {
        return _dn;
    }

    /**
     * Splits an RFC 2253 DN into a new mutable map from lower-case attribute type to value; a type
     * that occurs more than once maps to a Set of its values.
     */
    public static Map parseDN(String dn) {
        Map m = new HashMap();
        try {
            List rdns = new LdapName(dn).getRdns();
            for (int i = 0; i < rdns.size(); i++) {
                NamingEnumeration e = ((Rdn) rdns.get(i)).toAttributes().getAll();
                while (e.hasMore()) {
                    Attribute a = (Attribute) e.next();
                    String key = a.getID().toLowerCase();
                    Object value = a.get().toString();
                    Object old = m.get(key);
                    if (old instanceof Set) {
                        ((Set) old).add(value);
                    } else if (old != null) {
                        Set s = new HashSet();
                        s.add(old);
                        s.add(value);
                        m.put(key, s);
                    } else {
                        m.put(key, value);
                    }
                }
            }
        } catch (InvalidNameException e) {
            throw new IllegalArgumentException("Invalid DN " + dn);
        } catch (NamingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return m;
    }
}
