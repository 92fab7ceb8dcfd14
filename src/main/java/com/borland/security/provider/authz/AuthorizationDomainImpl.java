/*
 * Decides whether the caller behind a security current may access a resource and, when access is
 * granted, asserts an optional run-as identity. The constructor reads the domain options and loads
 * a pluggable authorization provider. post_init then initializes that provider and fetches the
 * identity services, and it must run before establishPrivileges or isCallerInRole, because both
 * rely on the provider. establishPrivileges marks the current's assertion stack and pushes that
 * mark onto a per-thread stack; revokePrivileges pops the mark and clears assertions back to it.
 * Role membership is tested by hasPermission, first against explicit RolePermission credentials on
 * the subject and then against the provider's permissions.
 */
package com.borland.security.provider.authz;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.provider.authn.VisiPrincipal;
import com.borland.security.shared.AccessControlContext;
import com.borland.security.shared.AuthorizationDomain;
import com.borland.security.shared.Current;
import com.borland.security.shared.EncoderCache;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.Resource;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.AuthorizationServiceProvider;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.Privileges;
import com.borland.security.spi.RolePermission;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.File;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.security.auth.Subject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;

public class AuthorizationDomainImpl implements AuthorizationDomain {

    private AuthorizationDomainImpl() {
    }

    /**
     * Creates a new authorization domain.
     * @param domain String containing the name of the domain used against the defined roles.
     * @param options java.util.Map containing configuration options
     * @param logger Object containing a <code>SimpleLogger</code> reference for output
     * @param logLevel integer containing the logging level
     * @param sec_srv Object containing a <code>SecurityServiceProvider</code> reference
     */

    public AuthorizationDomainImpl(String domain, Map options,
                               SimpleLogger logger, int logLevel, SecurityServiceProvider sec_srv) {
        _logger = logger;
        _logLevel = logLevel;
        _domain = domain;
        _options = options;
        // A null map is replaced by an empty one so the remove and get calls below never see null.
        // Otherwise the caller's map is used directly, so its defaultAccessRule, config_root and
        // provider entries are removed from that map and rolemap_path is overwritten in it.
        if (options == null)
            _options = new HashMap();
        // A missing rule or "grant" grants access to resources that require no roles. The exact
        // string "deny" denies. Any other value leaves _grant at its field default of false, which
        // also denies.
        String appGrant = (String) _options.remove("defaultAccessRule");
        if ((appGrant == null) || (appGrant.equals("grant")))
            _grant = true;
        else if (appGrant.equals("deny"))
            _grant = false;
        // The logLevel option can only raise the level passed in: with a constructor level of 1
        // and an option that converts to 5, the level becomes 5, while an option that converts to
        // 0 keeps 1.
        String str = (String) _options.get("logLevel");
        if (str != null) {
            int slvl = LogUtil.StringToNumber(str);
            if (slvl > _logLevel)
                _logLevel = slvl;
        }

        // Without an explicit rolemap_path the map file is config_root, File.separator, domain and
        // ".rolemap", e.g. config_root "/etc/sec" and domain "app" give "/etc/sec/app.rolemap". A
        // relative rolemap_path such as "maps/app.rolemap" is resolved under config_root, and an
        // absolute one is kept after trimming.
        String config_root = (String) _options.remove("config_root");
        String rolemap_path = (String) _options.remove("rolemap_path");
        if (rolemap_path == null)
            rolemap_path = config_root + File.separator + _domain + ".rolemap";
        else {
            rolemap_path = rolemap_path.trim();
            File f = new File(rolemap_path);
            if (f.isAbsolute() == false)
                rolemap_path = config_root + File.separator+rolemap_path;
        }
        // The resolved path is put back into the options so the provider receives it when
        // initialize is called in post_init.
        _options.put("rolemap_path", rolemap_path);
        // The named class needs a public no-argument constructor and must implement
        // AuthorizationServiceProvider. Any failure, including a ClassCastException from the cast,
        // is caught, and the RoleMap default is used instead.
        String provider = (String) _options.remove("provider");
        if (provider != null) {
            try{
                _authz_provider = (AuthorizationServiceProvider) Class.forName(provider).newInstance();
            } catch (Throwable ex) {
                if (_logLevel >= 1)
                    alert("Role provider " + provider + " could not be loaded.Will use default");
            }
        }
        if (_authz_provider == null)
            _authz_provider = getDefaultAuthorizationProvider();
    }

    /**
     * Returns a new instance on each call. It is used when no provider is configured, when a
     * configured one fails to load, and when one fails to initialize.
     */
    public AuthorizationServiceProvider getDefaultAuthorizationProvider() {
        return (new RoleMapAuthorizationProvider());
    }

    /**
     * A non-null _idProvider means initialization already happened, so later calls return at once
     * without re-initializing the provider.
     */
    public void post_init(SecurityServiceProvider sec_srv) {

        if (_idProvider != null)
            return;//already initialized

        _idProvider = sec_srv.getIdentityServicesProvider();

        try{
            // The provider is named after the domain, e.g. domain "app" gives "AuthzService_app".
            _authz_provider.initialize("AuthzService_" + _domain, _options);
        } catch (InitializationException ex) {

            // A failing default provider is fatal. A failing custom provider is replaced by the
            // default, which is initialized under the fixed name AuthzService_Borland with the
            // same options.
            if (_authz_provider instanceof RoleMapAuthorizationProvider)
                throw new IllegalArgumentException("Could not initialize default Authz provider :" + ex);
            else {
                if (_logLevel >= 1)
                    alert("Role provider " + _authz_provider + " failed initialization.Will use default");

                _authz_provider = getDefaultAuthorizationProvider();
                try{
                    _authz_provider.initialize("AuthzService_Borland", _options);
                } catch (InitializationException ex1) {
                    throw new IllegalArgumentException("Could not initialize default Authz provider :" + ex1);
                }
            }
        }

        if (_logLevel >= 5)
            _logger.notice(null, "Authorization Service provider " + _authz_provider.getName() + " initialized");
    }

    /**
     * Formats one decision report and logs it at info. Reasons were added with addFirst, so they
     * print newest first: the verdict line added last leads, followed by the cause lines in
     * reverse order of discovery. Null reasons and a null resource name are replaced so the report
     * can always be built.
     */
    private void printReasons(LinkedList reasons, Subject subj, String resName, boolean access) {
        if (reasons==null)
            reasons = new LinkedList();
        if (resName==null)
            resName = "null";
        StringBuffer sb = new StringBuffer("\n\n"
                                           + ":::::::::::::::::::::::::: ACCESS CONTROL DECISION :::::::::::::::::::::::::::::"
                                           + "\n\n" + "RESOURCE  : [" + resName + "]\n");
        sb.append("\nSUBJECT   : [").append((subj == null) ? "null" : subj.toString()).append("]\n");
        sb.append("\nDECISION : " + (access ? "GRANTED" : "DENIED") + "\n\n");
        for (Iterator it = reasons.iterator(); it.hasNext(); ) {
            sb.append(((String) it.next()) + "\n\n");
        }
        sb.append("\nEnd of Access Control Decission\n"
                  + "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::" + "\n");

        _logger.info(null, sb.toString());
    }

    /**
     *  Carry out access control checks for the caller of the current against the context specified in argument.
     *  Access is granted if the caller is in one of the required roles, or, when no roles are required,
     *  if the domain's default access rule grants it; on success any configured run-as identity is asserted.
     * @param cr Object the current from which the caller is derived
     * @param acc_ctx AccessControlContext containing the context for access check
     * @return true if access is granted
     * @exception BAD_PARAM if the context or the current is null
     * @exception NO_PERMISSION if the caller has no identity or is not authenticated
     */
    public boolean establishPrivileges(Current cr, AccessControlContext acc_ctx) {

         if (acc_ctx == null || cr == null)
             throw new BAD_PARAM("Context or current is null");
         // A null domain only produces a warning; the check goes on.
         if (_domain == null)
             alert("Domain unspecified, using only user role attribute for authorization decisions");

        // The mark is pushed before any check that can throw or deny. Each call that gets past the
        // null check therefore leaves one entry on this thread's stack, and revokePrivileges must
        // be called once per such call to pop it, whatever the outcome.
        pushHandle(cr.markAssertionStack());

        // The shared Current is cast to the provider's own Current type to read the caller
        // subject; a Current of another type fails here with ClassCastException.
        Subject caller_subj = ((com.borland.security.Current) cr).getCallerSubject();
        String resourceName = acc_ctx.getResourceName();
        //if logLevel is 1 or above collect reasons for printing later
        LinkedList reasons = (_logLevel >=1) ? new LinkedList() : null;

        // A missing subject, or one without an AuthenticationContext, is rejected with
        // NO_PERMISSION instead of a false return. Identity problems therefore surface as
        // exceptions, and false is returned only for role or default-rule denials and failed
        // run-as assertion.
        if (caller_subj == null) {
            String errorString = "Access denied to unknown user (NO identity found) for "  + resourceName;
            if (_logLevel >= 1) {
                alert(errorString);
                if (reasons != null) {
                    reasons.addFirst("*** Subject has no identity");
                    reasons.addFirst("*** ACCESS DENIED because..");
                    printReasons(reasons, caller_subj, resourceName, false);
                }
            }

            throw new NO_PERMISSION("Access attempted by an Unknown User (NO identity found)",
                                    1447175427, CompletionStatus.COMPLETED_NO);
        }
        // The AuthenticationContext attached to the subject is taken as proof of authentication,
        // and its adapter supplies the Privileges used for the role checks.
        AuthenticationContext authCtx = AuthenticationContext.get(caller_subj);
        if (authCtx==null) {
            if (_logLevel >= 1) {
                alert("Untrusted Identity [" + caller_subj.toString() + "]! Access Denied for " + resourceName);
                if (reasons != null) {
                    reasons.addFirst("*** [" + caller_subj.toString() + "] is not trusted");
                    reasons.addFirst("*** ACCESS DENIED because..");
                    printReasons(reasons, caller_subj, resourceName, false);
                }
            }

            throw new NO_PERMISSION("Access attemptted by an Unauthenticated User",
                                    1447175428, CompletionStatus.COMPLETED_NO);
        }
        Privileges priv = authCtx.getAdapter().getPrivileges(caller_subj);
        // When the adapter returns no Privileges, new ones are built from the first principal the
        // subject's principal set yields. If that principal is a VisiPrincipal, its DN attributes
        // are copied, and a subject with no principals gets an empty name. isCallerInRole repeats
        // this fallback.
        if (priv == null) {
            if (_logLevel >= 1)
                alert("Subject [" + caller_subj.toString() + "] without valid privileges found!");
            Iterator i = caller_subj.getPrincipals().iterator();
            if (i.hasNext()) {
                Principal pal = (Principal) i.next();
                priv = new Privileges(pal.getName(), caller_subj);
                if (pal instanceof VisiPrincipal)
                    priv.setDNAttributes(((VisiPrincipal) pal).getAsMap());
            } else {
                priv = new Privileges("", caller_subj);
            }
        }

        if (_logLevel >= 6)
            _logger.info(null, "Caller [" + priv.getSubject() + "] trying to access " + resourceName);
        // With no required roles the domain's default rule decides. Deny returns false. Grant
        // still goes through the run-as assertion, whose result becomes the answer.
        String[] roles = acc_ctx.getRequiredRoles();
        if ((roles == null) || (roles.length == 0)) {
            if (reasons != null)
                reasons.addFirst("*** Roles required for accessing resource [" + resourceName + "] are not specified");
            if (_grant == false) {
                if (_logLevel >= 1) {
                    alert("Access denied to user [" + priv.getSubject() + "] (resource [" + resourceName +
                               "] has only default access policy " + _grant + ")");
                    if (reasons != null) {
                        reasons.addFirst("*** Authorization domain [" + ((_domain == null) ? "null" : _domain) + "] has default access policy \"DENNY\" and..");
                        reasons.addFirst("*** ACCESS DENIED because..");
                        printReasons(reasons, caller_subj, resourceName, false);
                    }
                }

                return false;
            }

            // Grant reports print only at level 6 or above, while denial reports print from level
            // 1.
            if (_logLevel >= 6 && (reasons != null)) {
                reasons.addFirst("*** Authorization domain [" + ((_domain == null) ? "null" : _domain) + "] has default access policy \"GRANT\" and..");
                reasons.addFirst("*** ACCESS GRANTED because..");
                printReasons(reasons, caller_subj, resourceName, true);
            }
            return pushRunAsPrincipal(cr, acc_ctx);//grant access
        }
        // For example, roles {"admin","ops"} log "Resource X requires caller to be in role(s)
        // [admin ops ]".
        if (_logLevel >= 6) {
            StringBuffer requiredRoles = new StringBuffer("Resource " + resourceName + " requires caller to be in role(s) [");
            for (int i = 0; i < roles.length; i++) {
                requiredRoles.append(roles[i]);
                requiredRoles.append(' ');
            }
            requiredRoles.append(']');
            _logger.info(null, requiredRoles.toString());

            if (reasons != null) {
                requiredRoles = new StringBuffer("*** Roles required for accessing resource [" + resourceName +"] are: ");
                for (int i = 0; i < roles.length; i++)
                    requiredRoles.append("[" + (roles[i]) + "] ");
                reasons.addFirst(requiredRoles.toString());
            }

        }
        // Roles are tried in array order, and the first one the caller holds wins. hasPermission
        // adds its own reasons for each role tried, so a denial report lists every role checked.
        Resource res = acc_ctx.getResource();
        for (int i = 0; i < roles.length; i++) {

            if (hasPermission(priv, new RolePermission(roles[i]),
                              res, reasons)) {

                if (_logLevel >= 6 && reasons != null) {
                    reasons.addFirst("*** [" + caller_subj.toString() + "] belongs to role [" + roles[i] + "] because..");
                    reasons.addFirst("*** ACCESS GRANTED because..");
                    printReasons(reasons, caller_subj, resourceName, true);
                }
                return pushRunAsPrincipal(cr, acc_ctx);
            }
        }

        // Reached only when none of the required roles matched.
        if ((_logLevel >= 1)) {
            alert("Access denied to caller [" + caller_subj + "] for " + resourceName +
                       "! Caller does not belong to any of the required roles in domain " + _domain + "!");
            if (reasons != null) {
                reasons.addFirst("*** [" + caller_subj.toString() + "] does not belong to any of the required roles");
                reasons.addFirst("*** ACCESS DENIED because..");
                printReasons(reasons, caller_subj, resourceName, false);
            }
        }

        return false;
    }

    /** Returns the Domain object's String representation
     * @return String containing the Domain object's String representation
     */
    public String toString() {
        return "[Domain :" + _domain  + "]";
    }

    /** Revokes privileges for caller pushed to the caller's subject in a call to establishPrivileges(...)
     * @param cr Object the current from which the caller is to be derived
     * @param acc_ctx AccessControlContext to which the caller must have previously been in role
     */
    public void revokePrivileges(Current cr, AccessControlContext acc_ctx) {

        // This pops the latest mark pushed on this thread by establishPrivileges and clears
        // assertions made since it; with no mark the call does nothing. acc_ctx is not consulted,
        // so establish and revoke calls must nest in LIFO order on each thread.
        if (cr == null)
            return;
        Object assertHandle = popHandle();
        if (assertHandle != null)
            cr.clearAssertionsToMark(assertHandle);
    }

    public boolean isCallerInRole(Principal caller, String role) {
        // The principal is mapped to its subject through the identity services, which post_init
        // sets.
        return isCallerInRole(_idProvider.getSubjectFromWrappedPrincipal(caller), role);
    }

    public boolean isCallerInRole(Subject caller_subj, String role) {

        // Unlike establishPrivileges, an untrusted subject yields false rather than NO_PERMISSION.
        // No resource is passed to the provider and no reasons are collected.
        AuthenticationContext authCtx = AuthenticationContext.get(caller_subj);//ensure caller is authenticated
        if (authCtx==null) {
            if (_logLevel >= 1)
                alert("Untrusted Identity [" + caller_subj.toString() + "]");
            return false;
        }
        Privileges priv = authCtx.getAdapter().getPrivileges(caller_subj);
        if (priv == null) {
            if (_logLevel >= 1)
                alert("Subject [" + caller_subj.toString() + "] without valid privileges found!");
            Iterator i = caller_subj.getPrincipals().iterator();
            if (i.hasNext()) {
                Principal pal = (Principal) i.next();
                priv = new Privileges(pal.getName(), caller_subj);
                if (pal instanceof VisiPrincipal)
                    priv.setDNAttributes(((VisiPrincipal) pal).getAsMap());
            } else {
                priv = new Privileges("", caller_subj);
            }
        }

        return hasPermission(priv, new RolePermission(role), null, null);
    }


    /**
     * Checks in two stages. A RolePermission among the subject's public credentials that equals
     * the required one grants at once. Otherwise the provider's permission collection for the
     * resource and privileges is asked whether it implies the permission. Any Throwable from the
     * provider counts as not implied, so errors deny.
     */
    private boolean hasPermission(Privileges priv, RolePermission roleperm, Resource res, LinkedList reasons) {

        final Subject caller = priv.getSubject();
        // Credentials are read inside doPrivileged so that, under a security manager, the check
        // uses this class's permissions rather than those of the calling code.
        Iterator it =
            (Iterator)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return caller.getPublicCredentials(RolePermission.class).iterator();
                }
            });

        // The explicit permissions include the RolePermission added to a use-caller-identity
        // run-as subject, so such a subject passes for its run-as role without consulting the
        // provider.
        while (it.hasNext()) {
            RolePermission perm = (RolePermission) it.next();//check identity's explicit authorization permissions
            if (roleperm.equals(perm)) {
                if (reasons != null)
                    reasons.addFirst("*** [" + caller.toString() + "] has explicit permission: "+perm.toString());
                return true;
            }
        }
        String name = priv.getSubjectName();
        try {
            boolean implied = _authz_provider.getPermissions(res, priv).implies(roleperm);

            if (reasons != null) {
                reasons.addFirst("*** [" + priv.toString() + "] comprise a set of permissions, which "+
                                 (implied?"IMPLIES":"DOES NOT IMPLY")+" the required permission: "+roleperm.toString());
            }
            return implied;
        } catch (Throwable e) {
            if (_logLevel >= 1) {
                alert("Exception " + e.getMessage() + "raised while checking for authorization permission " + roleperm + "for Caller " + name + ". Access Denied");
            }
            if (reasons != null) {
                reasons.addFirst("*** Going for failsafe assumption: [IT DOES NOT IMPLY]");
                reasons.addFirst("*** Internal failure in checking whether [" + priv.toString()+"] comprises a set of permissions, which implies the required permission: "+roleperm.toString());
            }

        }

        return false;
    }



    // Asserts the identity configured for the context's run-as role, if there is one
    private boolean pushRunAsPrincipal(Current cr, AccessControlContext acc_ctx) {
        // Without a run-as role, access is granted and nothing is asserted.
        String roleRun = acc_ctx.getRunAsRole();
        if (roleRun==null)
            return true;

        String resourceName = acc_ctx.getResourceName();
        Subject caller_subj = ((com.borland.security.Current) cr).getCallerSubject();
        // The provider maps the role to an alias. No alias throws NO_PERMISSION. A
        // use-caller-identity alias, with a hyphen or underscore and in any case, copies the
        // caller. Any other alias names a run-as identity looked up in the identity services.
        String alias = _authz_provider.getRunAsAlias(roleRun);

        Subject assert_subj = null;
        if (alias == null) {
            alert("run-as role "+roleRun+" has no configured alias");
            throw new NO_PERMISSION("RunAs role has no configured alias",
                                    1447175426, CompletionStatus.COMPLETED_NO);
        } if (alias.equalsIgnoreCase("use-caller-identity") ||
              alias.equalsIgnoreCase("use_caller_identity") ) {
            try{
                // The caller is copied into a fresh subject, so the caller's own subject is left
                // unchanged apart from the contexts being read for cloning.
                assert_subj = new Subject();
                AuthenticationContext oldAuth;
                List l = new ArrayList();
                for (Iterator i = caller_subj.getPrivateCredentials().iterator(); i.hasNext(); ) {
                    oldAuth = null;
                    Object o = i.next();
                    // Live contexts get a clone bound to the new subject and destroyed ones are
                    // not cloned. Every other private credential but an EncoderCache is added as
                    // the same object.
                    if ((o instanceof AuthenticationContext)) {
                        oldAuth = (AuthenticationContext) o;
                        if (!oldAuth.isDestroyed()) {
                            AuthenticationContext newAuth = new AuthenticationContext(assert_subj);
                            newAuth.cloning(oldAuth);
                            l.add(newAuth);
                        }
                    } else if (!(o instanceof EncoderCache))
                        assert_subj.getPrivateCredentials().add(o);
                }
                // The cloned contexts are added only after the loop over the caller's private
                // credentials has finished.
                assert_subj.getPrivateCredentials().addAll(l);
                l.clear();

                // Public credentials follow the same pattern. Live Privileges are rebuilt for the
                // new subject with the same name, DN attributes and attributes, destroyed ones are
                // dropped, and other credentials are shared.
                for (Iterator i = caller_subj.getPublicCredentials().iterator(); i.hasNext(); ) {
                    Object o = i.next();

                    if ((o instanceof Privileges)) {
                        Privileges old_priv = (Privileges) o;
                        if (!old_priv.isDestroyed()) {
                            Privileges newPriv = new Privileges(old_priv.getSubjectName(), assert_subj);
                            newPriv.setDNAttributes(old_priv.getDNAttributes());
                            newPriv.getAttributes().putAll(old_priv.getAttributes());
                            l.add(newPriv);
                        }
                    } else {
                        assert_subj.getPublicCredentials().add(o);
                    }
                }
                assert_subj.getPublicCredentials().addAll(l);

                assert_subj.getPrincipals().addAll(caller_subj.getPrincipals());
                // The run-as role is granted explicitly so that the first stage of hasPermission
                // accepts it.
                assert_subj.getPublicCredentials().add(new RolePermission(roleRun));

            } catch (Throwable throwable) {
                // A failure while copying is only logged, and the subject built up to that point
                // still goes to the trust check below.
                if (_logLevel >= 1)
                    alert("Exception while trying to runAs " + roleRun+":"+throwable.getMessage());
            }

        } else {
            // A null identity returns false, which denies access without an exception.
            assert_subj = _idProvider.getRunAsIdentity(alias);
            if (assert_subj == null) {
                alert("run-as role "+roleRun+" has no configured principal");
                return false;
            }
        }
        // Both kinds of asserted subject must carry an AuthenticationContext; otherwise access is
        // denied and nothing is asserted.
        if (AuthenticationContext.get(assert_subj) == null) {
            if (_logLevel >= 1)
                alert("Untrusted runAs Identity [" + assert_subj.toString() + "]! Access Denied for " + resourceName);
            return false;
        }
        ((com.borland.security.Current) cr).assert_(assert_subj);
        return true;

    }

    /**
     * Always logs at level 1 whatever _logLevel is, so callers that want quieter output test
     * _logLevel first.
     */
    private void alert(String msg) {
        _logger.log(1, null, msg, null, null);
    }

    private String _domain = null;
    /**
     * Raised only by the logLevel option. The message gates use 1 for alerts and denials, 5 for
     * the initialization notice and 6 for grant details.
     */
    private int _logLevel = 1;
    private AuthorizationServiceProvider _authz_provider = null;
    private Map _options = null;
    private SimpleLogger _logger = null;
    /**
     * True when the default access rule grants access to resources that require no roles.
     */
    private boolean _grant = false;
    /**
     * Set by post_init, and being non-null marks initialization as done.
     */
    private IdentityServicesProvider _idProvider = null;

    //assertion stack handles pushed by establishPrivileges and popped by revokePrivileges, kept per thread in LIFO order
    private ThreadLocal _tl = new ThreadLocal() {
        // Each thread starts with its own empty list, so a mark pushed on one thread is never
        // popped on another.
        protected Object initialValue() {
            return new LinkedList();
        }
    };

    private void pushHandle(Object o) {
        ((LinkedList) _tl.get()).addLast(o);
    }

    /**
     * An empty stack returns null instead of throwing, which makes revokePrivileges a no-op.
     */
    private Object popHandle() {
        try {
            return ((LinkedList) _tl.get()).removeLast();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

}
