package com.borland.security.provider;

import com.borland.security.provider.authn.VisiPrincipal;
import com.borland.security.spi.Target;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A user of a realm. Its name is the GSSUP scoped name "user@realm", with '@' and '\' in either
 * part escaped.
 */
public class UserPrincipal implements VisiPrincipal, Serializable {

    private String _user;
    private String _realm;

    public UserPrincipal(String user, Target target) {
        _user = user;
        _realm = target.getName();
    }

    public String getUserName() {
        return _user;
    }

    public String getName() {
        return GSSNameFormUtil.escape(_user) + "@" + GSSNameFormUtil.escape(_realm);
    }

    /**
     * The scoped name in UTF-8.
     */
    public byte[] getEncoded() {
        return getName().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * {cn = user, realm = realm}.
     */
    public Map getAsMap() {
        Map m = new HashMap();
        m.put("cn", _user);
        m.put("realm", _realm);
        return m;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getName().equals(((UserPrincipal) o).getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }

    public String toString() {
        return getName();
    }
}
