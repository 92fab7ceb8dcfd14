package com.borland.security.provider;

import com.borland.security.provider.identity.IdentityServicesProviderImpl;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The security service. Its settings are the ORB properties vbroker.security.*, named without
 * the prefix (e.g. vbroker.security.defaultRealm is "defaultRealm").
 */
public class SecurityServiceProviderImpl implements SecurityServiceProvider {

    private static final String PREFIX = "vbroker.security.";

    private IdentityServicesProviderImpl _identityServices;

    public SecurityServiceProviderImpl(ORB orb) {
        PropertyManager pm = orb.getPropertyManager();
        Map props = new HashMap();
        for (Enumeration e = pm.propertyNames(PREFIX); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            props.put(key.substring(PREFIX.length()), pm.getString(key));
        }
        try {
            SimpleLogger logger = (SimpleLogger) orb.resolve_initial_references("VBLogger");
            int logLevel = LogUtil.StringToNumber(pm.getString(PREFIX + "logLevel", "WARNING"));
            _identityServices = new IdentityServicesProviderImpl(orb, props, logger, logLevel);
        } catch (InvalidName e) {
            throw new INITIALIZE("Could not resolve " + e.getMessage());
        }
    }

    public IdentityServicesProvider getIdentityServicesProvider() {
        return _identityServices;
    }
}
