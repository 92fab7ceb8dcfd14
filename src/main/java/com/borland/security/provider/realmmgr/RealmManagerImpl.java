/*
 * Serves one realm's user data by instantiating the login module class named in the first JAAS
 * configuration entry for the realm's name, then forwarding queries to it with that entry's
 * options. Setup problems surface as CORBA INTERNAL exceptions during construction, while the
 * query methods discard module errors and return null.
 */
package com.borland.security.provider.realmmgr;

import com.borland.security.provider.Realm;
import com.borland.security.provider.authn.BackCompatLoginModule;
import com.borland.security.provider.authn.LoginModuleEx;
import com.borland.security.spi.RealmManager;
import com.mivotro.security.passwordbe.PasswordBackEndHelper;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.omg.CORBA.INTERNAL;

/**
 *
 * <p>Title: RealmManagerImpl</p>
 *
 */

public class RealmManagerImpl implements RealmManager {
    public RealmManagerImpl(Realm realm, SimpleLogger logger, int logLevel,
            Configuration config) {
        // _realm must be set before the lookup below, which fetches the configuration entry by the
        // realm's name.
        _realm = realm;
        _logger = logger;
        _logLevel = logLevel;

        if (config != null) {
            try {
                _appConfEntry = config.getAppConfigurationEntry(_realm.getName());
            }
            catch (Exception ex) {
                throw new INTERNAL("Realm manager initialized with bad configuration "
                        + ex.getMessage());
            }

        }
        else {
            throw new INTERNAL("Realm manager for " + _realm
                    + " initialized with no configuration");
        }

        if (_appConfEntry != null && _appConfEntry[0] != null) {
            try {
                // The class is loaded by name through its no-argument constructor and cast to
                // LoginModuleEx, so a class of another type also ends as INTERNAL.
                _lm = (LoginModuleEx)Class.forName(_appConfEntry[0].getLoginModuleName()).
                        newInstance();
                _options = _appConfEntry[0].getOptions();
            }
            catch (Exception ex) {
                throw new INTERNAL("Realm manager for " + realm
                        + " failed to initialize: " + ex.getMessage());
            }
        }
        else {
            throw new INTERNAL("Realm manager for " + realm
                    + " failed to initialize: " + "realm " + "has no configured login modules");
        }
    }

    public RealmManagerImpl(Realm realm, SimpleLogger logger, int logLevel,
            Configuration config, org.omg.CORBA.Object entry) {
        // The full configuration setup runs first so that _lm exists when its type is checked; the
        // entry object is then narrowed to a password back end and handed to the module.
        this(realm, logger, logLevel, config);

        if (_lm instanceof BackCompatLoginModule) {
            ((BackCompatLoginModule)_lm).setPBE(PasswordBackEndHelper.narrow(entry));
        }
        else {
            throw new IllegalArgumentException("Backcompat requires BackCompatLoginModule");
        }
    }

    public String getName() {
        return _realm.getName();
    }

    public Map getOptions() {
        return _options;
    }

    public List getUsers() {
        List users = null;

        // Any thrown exception is discarded, so null means either that the module gave no list or
        // that the call failed.
        try {
            // call the loginmodule class to obtain user data
            users = _lm.getAllUsers(_options);
        }
        catch (Exception e) {
        }

        return users;
    }

    public Principal getUser(String username) {
        Principal principal = null;

        // The realm name is passed along with the options; as in getUsers, a failed call yields
        // null.
        try {
            // call the loginmodule class to obtain user data
            principal = _lm.getUser(username, _options, _realm.getName());
        }
        catch (Exception e) {
        }

        return principal;
    }

    protected Map _options = null;
    protected AppConfigurationEntry[] _appConfEntry = null;
    protected LoginModuleEx _lm = null;
    protected Realm _realm = null;
    protected int _logLevel;
    protected SimpleLogger _logger = null;
}
