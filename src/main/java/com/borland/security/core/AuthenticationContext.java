/*
 * Ties one authentication result (a Subject, an optional LoginContext, a mechanism, an identity
 * adapter and a target) into a single credential object stored in the Subject's private credential
 * set. The static add methods build a context and insert it into that set. The get and remove
 * methods find contexts there again by scanning entries of this class, taking either the first one
 * or the first whose target matches. Access to the private credentials goes through
 * AccessController.doPrivileged, so the privileged actions run with this class's permissions
 * rather than the callers'. A per-context state map carries arbitrary key/value data, and destroy
 * clears the subject, which isDestroyed then reports.
 */
package com.borland.security.core;

import com.borland.security.spi.AuthenticationMechanism;
import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.MechanismAdapter;
import com.borland.security.spi.Target;
import com.borland.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class AuthenticationContext implements Destroyable {

    /**
     * A null subject is what marks this context destroyed; destroy sets it to null, and cloning
     * only fills it while it is still null.
     */
    private Subject _subject;
    private AuthenticationMechanism _mech;
    private LoginContext _lc;
    private IdentityAdapter _adapter;
    private Target _target;
    /**
     * Encoded OID bytes, filled at construction only when a source exists: the adapter OID only
     * for a MechanismAdapter, and the mechanism OID only in constructors that take a mechanism.
     */
    private byte[] _mechoid, _adapteroid;
    private boolean _vaultable = false;
    private Principal _principal;
    /**
     * Free-form per-context data; destroy clears it, and cloning merges another context's entries
     * into it rather than replacing it.
     */
    private Map _state = new HashMap();

    public AuthenticationContext(Subject subject) {
        _subject = subject;
    }

    /**
     *  This constructor is used when creating an AuthenticationContext for an
     *  imported subject.  No mechanism or target is set.
     */
    public AuthenticationContext(Subject subject, IdentityAdapter adapter) {
        // verify the parameters
        _subject = subject;
        // An imported context has no mechanism, so here the adapter is the required part.
        if (adapter == null)
            throw new IllegalArgumentException("Invalid Mechanism Adapter (null)");
        try {
            // set our subfields
            _adapter = adapter;
            // Only a MechanismAdapter exposes an OID; any other adapter leaves the adapter OID
            // null.
            if (_adapter instanceof MechanismAdapter)
                _adapteroid = ObjectIdentifier.oidtobytes(((MechanismAdapter)_adapter).getOid());
        } catch (IOException e) {
            // An OID encoding failure is rethrown as an unchecked argument error that keeps only
            // its message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public AuthenticationContext(Subject subject, IdentityAdapter adapter,
                                AuthenticationMechanism mech, Target target,
                                boolean vaultable) {
        // verify the parameters
        _mech = mech; _subject = subject; _target = target; _vaultable = vaultable;
        // Fields are assigned before this check, but the exception discards the half-built object;
        // unlike in the import constructor, the adapter may be null here.
        if (mech == null)
            throw new IllegalArgumentException("Invalid Authentication Mechanism (null)");
        try {
            // set our subfields
            _adapter = adapter;
            if (_adapter instanceof MechanismAdapter)
                _adapteroid = ObjectIdentifier.oidtobytes(((MechanismAdapter)_adapter).getOid());
            _mechoid = ObjectIdentifier.oidtobytes(_mech.getOid());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * The subject is taken from the login context, so lc itself must not be null.
     */
    public AuthenticationContext(LoginContext lc, IdentityAdapter adapter,
                                AuthenticationMechanism mech, Target target,
                                boolean vaultable) {
        // verify the parameters
        _mech = mech; _lc = lc; _subject = lc.getSubject(); _target = target; _vaultable = vaultable;
        if (mech == null)
            throw new IllegalArgumentException("Invalid Authentication Mechanism (null)");
        try {
            // set our subfields
            _adapter = adapter;
            if (_adapter instanceof MechanismAdapter)
                _adapteroid = ObjectIdentifier.oidtobytes(((MechanismAdapter)_adapter).getOid());
            _mechoid = ObjectIdentifier.oidtobytes(_mech.getOid());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public IdentityAdapter getAdapter() { return _adapter; }
    public byte[] getAdapterOid() { return _adapteroid; }
    public byte[] getMechOid() { return _mechoid; }
    public Subject getSubject() { return _subject; }
    void setSubject(Subject subj) { _subject = subj; }
    public Target getTarget() { return _target; }
    public LoginContext getLoginContext () { return _lc; }
    public AuthenticationMechanism getAuthenticationMechanism() { return _mech; }

    public Object getState(Object key) { return _state.get(key); }
    public void putState(Object key, Object value) { _state.put(key,value); }
    public java.util.Map getStates() { return _state; }
    public boolean canVault() { return _vaultable; }

    /**
     * Add a new AuthenticationContext to the Subject's PrivateCredentials. The created
     * AuthenticationContext is returned.
     */
    static public AuthenticationContext add(Subject subj, IdentityAdapter adapter,
                                    AuthenticationMechanism mech, Target target,
                                    boolean vaultable) {
        AuthenticationContext authcon = new AuthenticationContext(subj, adapter, mech, target, vaultable);
        // Adding to the Subject's live private-credential set makes the context visible to later
        // get and remove calls on the same Subject.
        getPrivateCreds(subj).add(authcon);

        return authcon;
    }

    static public AuthenticationContext add(LoginContext lc, IdentityAdapter adapter,
                                    AuthenticationMechanism mech, Target target,
                                    boolean vaultable) {
        AuthenticationContext authcon = new AuthenticationContext(lc, adapter, mech, target, vaultable);
        getPrivateCreds(lc.getSubject()).add(authcon);

        return authcon;
    }

    /** import only method */
    static public AuthenticationContext add(
                    javax.security.auth.Subject subj, IdentityAdapter adapter) {
        AuthenticationContext authcon = new AuthenticationContext(subj, adapter);
        getPrivateCreds(subj).add(authcon);

        return authcon;
    }

    /**
     * Remove the AuthenticationContext related to the input Target from the Subjects
     * Private credentials.
     */
    static public void remove(Subject subj, Target target) {
        // Only the first context with an equal target is removed; any others with the same target
        // stay in the set.
        AuthenticationContext authcon = get(subj,target);
        if(authcon != null) {
            getPrivateCreds(subj).remove(authcon);
            authcon = null;
        }
    }

    /**
     * Returns the Subject's own private-credential set rather than a copy, so add and remove
     * change the Subject directly.
     */
    static private Set getPrivateCreds(final Subject subj) {
        return (Set) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return subj.getPrivateCredentials(); }
        });
    }

    /**
     * The class-filtered lookup yields a separate set of matching credentials, so changes to it do
     * not reach the Subject.
     */
    static private Set getPrivateCreds(final Subject subj, final Class cl) {
        return (Set) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() { return subj.getPrivateCredentials(cl); }
        });
    }

    static public AuthenticationContext get(Subject subj) {
        return (AuthenticationContext) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // get our container
                Set set = subj.getPrivateCredentials(AuthenticationContext.class);
                Iterator iterator = set.iterator();
                // return the first element
                if (iterator.hasNext())
                    return iterator.next();
                return null;
            }
        });
    }

    static public AuthenticationContext get(Subject subj, Target target) {
        return (AuthenticationContext) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // get our container
                Set set = subj.getPrivateCredentials(AuthenticationContext.class);

                Iterator iterator = set.iterator();
                // parse till we find our desired target
                AuthenticationContext tmp, ret = null;
                while (iterator.hasNext()) {
                    tmp = (AuthenticationContext)iterator.next();
                    // A null target matches only a null target, as for imported contexts;
                    // otherwise equals decides. For example, get(subj, null) finds a context made
                    // by the import-only add.
                    if (tmp.getTarget() == null ? target == null : tmp.getTarget().equals(target)) {
                        ret = tmp;
                        break;
                    }
                }
                return ret;
            }
        });
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A destroyed context prints only its target, since destroy keeps the target while
        // clearing the mechanism and adapter.
        if (isDestroyed()) {
            sb.append("Destroyed authentication context for " + _target);
            return sb.toString();
        }
        sb.append(_mech == null ? "none" : _mech.getName());
        sb.append(":" + (_adapter == null ? "none" : _adapter.getName()) + ":");
        sb.append((_target != null) ? _target.getName() : "<imported>");
        // The principal is looked up once and then cached; the adapter is preferred, and the
        // mechanism is asked only when there is no adapter.
        if (_principal == null)
            if (_adapter != null)
                _principal =_adapter.getPrincipal(_subject);
            else
                _principal = _mech.getPrincipal(_subject);
        sb.append(":" + ((_principal != null) ? _principal.getName() : "<unknown>"));
        return sb.toString();
    }

    public boolean isDestroyed() { return _subject == null; }

    /**
     * Clears the subject, which is what isDestroyed tests; the target, login context, principal
     * and vault flag keep their values.
     */
    public void destroy() {
        // clear our hidden internals
        _subject = null;
        _mech = null;
        _adapter = null;
        _adapteroid = null;
        _mechoid = null;
        _state.clear();
    }

    /**
     * Copies another context's fields into this one and keeps an existing subject. OID arrays go
     * into new arrays, while the mechanism, adapter, target and principal are shared references. A
     * null OID in the source leaves this context's current value in place, and state entries are
     * added to the current map.
     */
    public void cloning(AuthenticationContext ac) {
        if (_subject == null)
            _subject = ac._subject;
        _mech = ac._mech;
        _lc = ac._lc;
        _adapter = ac._adapter;
        _target = ac._target;
        if (ac._mechoid != null) {
            _mechoid = new byte[ac._mechoid.length];
            System.arraycopy(ac._mechoid, 0, _mechoid, 0, ac._mechoid.length);
        }
        if (ac._adapteroid != null) {
            _adapteroid = new byte[ac._adapteroid.length];
            System.arraycopy(ac._adapteroid, 0, _adapteroid, 0, ac._adapteroid.length);
        }
        _vaultable = ac._vaultable;
        _principal = ac._principal;
        _state.putAll(ac._state);
    }
}
