package com.borland.security.provider.authn;

import com.borland.security.provider.DNPrincipal;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the realm login modules. login() checks the PasswordCredential found in the subject's
 * private credentials (as GSSUP puts it there) with moduleLogin, then populateAttributes; commit()
 * adds the principal and a Privileges public credential holding the groups ("group"), roles
 * ("role") and other attributes the module found. commit() and abort() call the Close() hook.
 * Option DEBUG=true prints failures.
 */
public abstract class RootLoginModule implements LoginModule, LoginModuleEx {

    protected Subject _subject = null;
    protected CallbackHandler _callbackHandler = null;
    protected Map _sharedState = null;
    protected Map _options = null;
    protected boolean _debug = false;
    protected Map _attributes = new HashMap();

    private Principal _principal = null;
    private Privileges _privileges = null;
    private Set _roles = new HashSet();
    private boolean _committed = false;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState,
            Map options) {
        _subject = subject;
        _callbackHandler = callbackHandler;
        _sharedState = sharedState;
        _options = options;
        _debug = "true".equalsIgnoreCase((String) options.get("DEBUG"));
    }

    /**
     * Checks the subject's PasswordCredential (null if it has none) with the module.
     */
    public boolean login() throws LoginException {
        PasswordCredential pc = null;
        Iterator i = _subject.getPrivateCredentials(PasswordCredential.class).iterator();
        if (i.hasNext())
            pc = (PasswordCredential) i.next();
        _principal = moduleLogin(pc);
        if (_principal == null)
            throw new FailedLoginException("Bad username or password");
        populateAttributes(_principal);
        return true;
    }

    public boolean commit() throws LoginException {
        Close();
        if (_principal == null)
            return false;
        _subject.getPrincipals().add(_principal);
        _privileges = new Privileges(_principal.getName(), _subject);
        _privileges.setDNAttributes(((VisiPrincipal) _principal).getAsMap());
        _privileges.getAttributes().putAll(_attributes);
        _subject.getPublicCredentials().add(_privileges);
        _committed = true;
        return true;
    }

    public boolean abort() throws LoginException {
        Close();
        if (_principal == null && _roles.isEmpty())
            return false;
        return logout();
    }

    public boolean logout() throws LoginException {
        if (_committed) {
            _subject.getPrincipals().remove(_principal);
            _subject.getPublicCredentials().remove(_privileges);
            _privileges.destroy();
        }
        for (Iterator i = _roles.iterator(); i.hasNext(); )
            _subject.getPublicCredentials().remove(new RolePermission((String) i.next()));
        _principal = null;
        _privileges = null;
        _roles.clear();
        _attributes.clear();
        _committed = false;
        return true;
    }

    /**
     * The principal of the user if pc holds a valid user and password, else null.
     */
    protected abstract Principal moduleLogin(PasswordCredential pc) throws LoginException;

    /**
     * Adds what the module knows of the logged-in user (groups, roles, attributes).
     */
    protected abstract void populateAttributes(Principal user);

    /**
     * Releases the module's connection; called by commit and abort.
     */
    protected void Close() {
    }

    protected Principal createUserPrincipal(PasswordCredential pc) {
        return new UserPrincipal(pc.username(), pc.target());
    }

    protected Principal createDNPrincipal(PasswordCredential pc, String dn) {
        return createDNPrincipal(pc, DNPrincipal.parseDN(dn));
    }

    protected Principal createDNPrincipal(PasswordCredential pc, Map dnAttrs) {
        return new DNPrincipal(pc.username(), pc.target(), dnAttrs);
    }

    /**
     * The user's groups, kept as attribute "group".
     */
    protected void setGroups(Set groups) {
        _attributes.put("group", groups);
    }

    /**
     * The user's roles: a RolePermission public credential of subject for each, and attribute
     * "role".
     */
    protected void setRoles(Set roles, Subject subject) {
        for (Iterator i = roles.iterator(); i.hasNext(); )
            subject.getPublicCredentials().add(new RolePermission((String) i.next()));
        _roles.addAll(roles);
        _attributes.put("role", new HashSet(_roles));
    }

    /**
     * This module has no user lookup: null.
     */
    public Principal getUser(String userName, Map options, String realm) throws Exception {
        return null;
    }

    /**
     * This module has no user list: null.
     */
    public List getAllUsers(Map options) throws Exception {
        return null;
    }
}
