/*
 * Builds the security service from ORB properties at construction. It copies every
 * vbroker.security.* property into a map keyed without the prefix, creates the identity services
 * from that map, then creates and initializes one authorization domain for each name in
 * authDomains. Domains are looked up by name afterwards, and an unknown name gives null. If the
 * logger cannot be resolved, construction fails with INITIALIZE.
 */
package com.borland.security.provider;

import com.borland.security.provider.authz.AuthorizationDomainImpl;
import com.borland.security.provider.identity.IdentityServicesProviderImpl;
import com.borland.security.shared.AuthorizationDomain;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;
import com.mivotro.vbroker.util.StringFunctions;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The security service. Its settings are the ORB properties vbroker.security.*, named without
 * the prefix (e.g. vbroker.security.defaultRealm is "defaultRealm"). "authDomains" lists the
 * authorization domains; the options of domain d (defaultAccessRule, config_root, rolemap_path,
 * provider, logLevel) are the settings "domain.d.*".
 */
public class SecurityServiceProviderImpl implements SecurityServiceProvider {

    private static final String PREFIX = "vbroker.security.";

    private IdentityServicesProviderImpl _identityServices;
    private Map _domains = new HashMap();

    public SecurityServiceProviderImpl(ORB orb) {
        PropertyManager pm = orb.getPropertyManager();
        Map props = new HashMap();
        // propertyNames(PREFIX) yields full keys, so the prefix is cut off; for example,
        // vbroker.security.domain.d.provider is stored as domain.d.provider.
        for (Enumeration e = pm.propertyNames(PREFIX); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            props.put(key.substring(PREFIX.length()), pm.getString(key));
        }
        try {
            SimpleLogger logger = (SimpleLogger) orb.resolve_initial_references("VBLogger");
            // An unset logLevel defaults to WARNING. The same logger and level are shared by the
            // identity services and every domain.
            int logLevel = LogUtil.StringToNumber(pm.getString(PREFIX + "logLevel", "WARNING"));
            _identityServices = new IdentityServicesProviderImpl(orb, props, logger, logLevel);
            // An absent authDomains property defaults to the empty string.
            String[] names = StringFunctions.toStringArray(pm.getString(PREFIX + "authDomains", ""), " ,");
            for (int i = 0; i < names.length; i++) {
                // Each domain gets only its own options, with the domain prefix removed: for
                // domain d, the key domain.d.rolemap_path becomes rolemap_path, and keys of other
                // domains are skipped.
                String prefix = "domain." + names[i] + ".";
                Map options = new HashMap();
                for (Iterator j = props.keySet().iterator(); j.hasNext(); ) {
                    String key = (String) j.next();
                    if (key.startsWith(prefix))
                        options.put(key.substring(prefix.length()), props.get(key));
                }
                AuthorizationDomainImpl d = new AuthorizationDomainImpl(names[i], options, logger, logLevel, this);
                // post_init runs before the domain is put in _domains, so getAuthorizationDomain
                // returns null for this name during its own initialization.
                d.post_init(this);
                // If a name appears twice in authDomains, both domains are built and the later one
                // replaces the earlier in the map.
                _domains.put(names[i], d);
            }
        } catch (InvalidName e) {
            throw new INITIALIZE("Could not resolve " + e.getMessage());
        }
    }

    public IdentityServicesProvider getIdentityServicesProvider() {
        return _identityServices;
    }

    public AuthorizationDomain getAuthorizationDomain(String domain) {
        return (AuthorizationDomain) _domains.get(domain);
    }
}
