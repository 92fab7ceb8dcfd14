package com.borland.security.provider.authz;

import com.borland.security.provider.VisiPrincipal;
import com.borland.security.shared.AccessControlContext;
import com.borland.security.shared.Current;
import com.borland.security.spi.AuthorizationProvider;
import com.borland.security.spi.SecurityServiceProvider;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.omg.CORBA.BAD_PARAM;

public class AuthorizationProviderImpl implements AuthorizationProvider
{
  private String       _roleDBpath   = null;
  private String       _domain       = null;
  private RoleMap      _roleMap;
  private boolean      _grant;
  private int          _logLevel     = 1;
  /**
   * Holds the assertion-stack mark taken in establishPrivileges, per thread, so that
   * revokePrivileges on the same thread can pop any run-as principal pushed after it.
   */
  private ThreadLocal  _handle       = new ThreadLocal();
  private Map          _runAsMap;
  private SimpleLogger _logger;
  private long         _lastModifiedTime;

  private boolean    _enableRoleDBRefresh = false;
  /**
   * Static, so one daemon timer thread serves every instance. Each instance with refresh enabled
   * schedules its own task on it.
   */
  private static Timer   _timer;
  private              long     _reloadInterval = 5 * 60 * 1000; //5 mins by default



   private AuthorizationProviderImpl()
   {}

   /**
     Creates a new authorization provider with a given domain and configuration
     @param domain
                 The authorization domain, or null to rely only on the user role attribute
    @param properties The provider configuration properties
    @param logger The logger to use
    @param logLevel
    @param ssp
   */
   public AuthorizationProviderImpl(String domain, Map properties, SimpleLogger logger, int logLevel, SecurityServiceProvider ssp) {

      _logger = logger;
      _logLevel = logLevel;
      _domain = domain;

      // Without a domain there is no role file, no refresh and no run-as configuration. Decisions
      // then rest only on the caller's ROLE attribute.
      if (_domain == null) {
        _roleMap = new RoleMap();
        _runAsMap = new HashMap();
        return;
      }

      //check to see if a different global log level is specified
      String tmpLogLevel = (String)properties.remove("logLevel");
      // A configured level can only raise the level passed in, never lower it.
      if(tmpLogLevel != null) {
         int num = LogUtil.StringToNumber(tmpLogLevel);
         if(num > _logLevel)
            _logLevel = num;
      }

      boolean trace = _logLevel >= 5;

      //default access rule for resources without required roles
      String accessRule = (String)properties.remove("defaultAccessRule");
      // A missing value or "grant" grants. Any other value except "deny" leaves _grant at its
      // default of false, so access is denied.
      if(accessRule == null || accessRule.equals("grant"))
         _grant = true;
      else if(accessRule.equals("deny"))
         _grant = false;

      String configRoot = (String)properties.remove("config_root");
      _roleDBpath = (String)properties.remove("rolemap_path");
      // The default path is <config_root>/security/<domain>.rolemap. A relative rolemap_path is
      // also resolved against config_root.
      if (_roleDBpath == null)
         _roleDBpath = configRoot + File.separator +
                             "security" + File.separator + _domain + ".rolemap";
      else
      {
         // Check if the path is relative or absolute
         _roleDBpath = _roleDBpath.trim();
         File rolemapFile = new File(_roleDBpath);
         if (!rolemapFile.isAbsolute())
            _roleDBpath = configRoot + File.separator + _roleDBpath;
      }

      //check first to see if we need rolemap auto refresh enabled
      String refresh = (String)properties.remove("rolemap_enableRefresh");
      if (refresh != null && refresh.equalsIgnoreCase("true")) {
         _enableRoleDBRefresh = true;
         // The refresh rate is read only when refresh is enabled. It is in seconds, so "60" gives
         // 60000 ms. A non-numeric value makes Long.parseLong throw out of the constructor.
         // Timer.scheduleAtFixedRate in post_init needs a positive period.
         String reloadRate = (String)properties.remove("rolemap_refreshTimeInSeconds");
         if (reloadRate != null) {
            _reloadInterval = Long.parseLong(reloadRate);
            //convert seconds to milliseconds
            _reloadInterval = _reloadInterval * 1000;
         }
      }

      FileReader fr;
      File roleDB = new File(_roleDBpath);
      // The timestamp is recorded before parsing, so reload only rereads after the file changes.
      // If there is no file, it stays 0.
      if(roleDB.isFile())
         _lastModifiedTime = roleDB.lastModified();
      try
      {
         fr = new FileReader(_roleDBpath);
         _roleMap = RoleMap.read(new BufferedReader(fr));
         if(trace)
            _logger.notice(null, "initialized role table with " + _roleDBpath);
      }
      catch(Throwable t)
      {
         if(trace) {
            _logger.notice(null,
                           "Could not parse role DB (" + _roleDBpath + ") :" + t);
            _logger.notice(null, "Initializing empty role table.");
         }
         // A missing or unparsable file is not fatal: every role lookup then misses. This is
         // logged only at trace level.
         _roleMap = new RoleMap();
         // Non-fatal error
      }

      // now process the "runas" properties
      Iterator i = properties.entrySet().iterator();
      _runAsMap = new HashMap();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry) i.next();
         String    key   = (String) entry.getKey();
         if (! key.startsWith("runas.")) continue;
         int lastDotpos = key.lastIndexOf('.');
         // Only the part after the last dot names the role, uppercased: "runas.admin" and
         // "runas.x.admin" both become "ADMIN".
         key = key.substring(lastDotpos + 1);
         String value = (String) entry.getValue();
         if (value.equalsIgnoreCase("use-caller-identity"))
         {
            // Boolean.TRUE marks "run as the caller". pushRunAsPrincipal tests for it by identity.
            _runAsMap.put(key.toUpperCase(), Boolean.TRUE);
         }
         else
         {
            // Store the dns name string,we will call import_identity later in post_init().
            _runAsMap.put(key.toUpperCase(), value);
         }
      }
   }

   // Resolves the configured run-as principals and starts the role map refresh timer
   public void post_init(SecurityServiceProvider ssp)
   {
      Iterator i = _runAsMap.entrySet().iterator();
      while (i.hasNext())
      {
         Map.Entry entry = (Map.Entry) i.next();
         // Entries set to use-caller-identity need no lookup. Only stored names are resolved to
         // principals here.
         if (!(entry.getValue() instanceof String)) continue;
         String dnsName = (String)entry.getValue();
         Principal runasPrincipal = ssp.getIdentityServicesProvider().import_identity(dnsName);
         if (runasPrincipal == null)
         {
            alert("Invalid run-as principal " + dnsName + "for run-as role" + entry.getKey());
            alert("Removing run-as role configuration for " + entry.getKey());
            // Removing through the iterator keeps the iteration valid. A role whose principal
            // cannot be imported later fails with "no configured principal".
            i.remove();
         }
         else
         {
            entry.setValue(runasPrincipal);
         }
      }

      if (_enableRoleDBRefresh) {
         if (_timer == null)
            _timer = new Timer(true);

         // The first reload runs one full interval after startup, not immediately.
         _timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
               reload();
            }
         },_reloadInterval,_reloadInterval);
      }
   }


   /**
     Fixes the permissions for this context.

     @param context
                 The AccessControlContext object for a particular resource

     @return True if credentials match, false otherwise

     @exception BAD_PARAM
                Thrown if context or current is null
   */
   public boolean establishPrivileges(Current current,
                                      AccessControlContext context) {

      if(context == null || current == null)
         throw new BAD_PARAM("Context or current is null");

      if(_domain == null)
         alert("Domain unspecified, using only user role attribute for authorization decisions");

      // The mark is set before any return, so revokePrivileges can clear it whether access was
      // granted or denied.
      _handle.set(current.markAssertionStack());

      // if there are no security attributes associated with the caller
      Principal caller = ((com.borland.security.Current) current).getCallerPrincipal();
      String resourceName = context.getResourceName();
      if(caller == null) { // THIS means Unverified Identity!
         String txt = "Access denied to unknown user (NO identity found) for "+resourceName;
         if(_logLevel >= 1) // 1 or higher
            alert(txt);
         return false;
      }

      String[] requiredRoles = context.getRequiredRoles();
      if(requiredRoles == null) // no required roles,
      {
         if(!_grant && _logLevel >= 1) //1 or higher
         {
            alert("Access denied to user [" + caller.getName() + "] (resource [" + resourceName + "] has only default access policy " + _grant + ")");
         }
         //if _grant, caller has access
         return _grant;
       }

      //uppercase all role names
      for(int i=0; i<requiredRoles.length; ++i)
         requiredRoles[i] = requiredRoles[i].toUpperCase();

      if(_logLevel >= 6) {
         _logger.info(null, "Caller [" + caller.getName() + "] trying to access " + resourceName);
      }

      // we have caller & requiredRoles
      if(caller instanceof VisiPrincipal) {
         VisiPrincipal vp = (VisiPrincipal)caller;
         //check if the Principal is authenticated
         if(!vp.isAuthenticated())
         {
             if(_logLevel >= 1) {
               alert("Untrusted Identity [" + caller.toString() + "]! Access Denied for "+resourceName);
             }
             return false;
         }

         // A caller already running as a required role is let through without the ROLE or role-map
         // checks.
         Set t = vp.getMultivaluedAttribute("RUN-AS-ROLES");
         if(t != null) {
            HashSet callerRunAsRoles = (HashSet) t;
            for(int i=0; i<requiredRoles.length; ++i) {
               if(callerRunAsRoles.contains(requiredRoles[i]))
                  //MUST DO run-as role
                  return pushRunAsPrincipal(current, context);
            }
         }

         Set roles = vp.getMultivaluedAttribute("ROLE");
         // When the caller carries a non-empty ROLE set, that set alone decides and the role map
         // is never consulted. An empty or absent set falls through.
         if(roles != null && !roles.isEmpty()) { // the caller carries its own roles
            for(int i=0; i<requiredRoles.length; ++i) {
               if(roles.contains(requiredRoles[i])) {
                  return pushRunAsPrincipal(current, context);
               }
            }
            if(_logLevel >= 1) {
               alert("Access denied to caller [" + caller.getName() + "] for " + resourceName+"! Caller does not belong to any of the required roles in domain "+_domain+"!");
            }
            return false;
         }
      }

      if(_domain == null) { // domain NOT specified! DO not check the Role DB
         if(_logLevel >= 1) {
            alert("Access denied to caller [" + caller.getName() + "] for " + resourceName+"! Caller does not belong to any of the required roles in domain "+_domain+"!");
         }
         return false;
      }

      // too bad! principal does not have all the Attributes, we must check the RoleDB
      for(int i=0; i<requiredRoles.length; ++i) {
         Role requiredRole = _roleMap.get(requiredRoles[i]);

         if(requiredRole == null) { // log warning if role not found
            if(_logLevel >= 4) {
               _logger.warning( null, "Role "+requiredRoles[i]+ " not found");
            }
            continue;
         }
         if(requiredRole.matches(caller)) {
            // The grant can still turn into a denial if the resource's run-as role has no usable
            // principal.
            return pushRunAsPrincipal(current, context);
         }
      }
      if(_logLevel >= 1) {
         alert("Access denied to caller [" + caller.getName() + "] for " + resourceName+"! Caller does not belong to any of the required roles in domain "+_domain+"!");
      }
      // Failure for all possible matching conditions
      return false;
   }

   public void revokePrivileges(Current current,
                                AccessControlContext context) {
      if(current == null) // No Current?
         return;
      if(_handle.get() != null) {
         current.clearAssertionsToMark(_handle.get());
         // Resetting the handle makes a second revoke on this thread a no-op.
         _handle.set(null);
      }
   }

   /**
     Tests if the given principal credentials belong to certain role.

     @param p
				 The Principal object to be authorized
     @param role
				 The role to authorize the policy against

     @return True if credentials match, false otherwise
   */
   public boolean isCallerInRole(Principal p, String role) {
     // not going to support this generaly, just check local role DB
     if(p instanceof VisiPrincipal) {
       Role r = _roleMap.get(role);

       if(r != null)
         return r.matches(p);
     }

     return false;
   }


   private boolean pushRunAsPrincipal(Current current,
                                      AccessControlContext context)
   {
     // A resource without a run-as role keeps the caller's identity and is granted.
     String roleToRunAs = context.getRunAsRole();
     if (roleToRunAs != null && _runAsMap != null)
     {
        roleToRunAs = roleToRunAs.toUpperCase();
        Object mappedObject = _runAsMap.get(roleToRunAs);
        if (mappedObject == null)
        {
           alert("Run-As-Role " + roleToRunAs + " has no configured principal");
           return false;
        }

        if (mappedObject == Boolean.TRUE) // Caller wants to run with own identity
        {
           com.borland.security.Current bascur = (com.borland.security.Current)current;

           Principal callerPrincipal = bascur.getCallerPrincipal();
           // clone the VisiPrincipal and set the RUN-AS-ROLE property as the RUN-AS-ROLES multivalued property
           if(callerPrincipal instanceof VisiPrincipal)
           {
             VisiPrincipal vp = (VisiPrincipal)callerPrincipal;
             // The caller's own principal is cloned, not changed. The run-as role is added to the
             // clone pushed onto the stack. A later establishPrivileges on this thread then finds
             // it in RUN-AS-ROLES.
             VisiPrincipal clonedPrincipal = (VisiPrincipal)vp.clone();
             bascur.assert_(clonedPrincipal);
             Set runAsRoles = clonedPrincipal.getMultivaluedAttribute("RUN-AS-ROLES");

             if(runAsRoles == null)
             {
               runAsRoles = new HashSet();
               clonedPrincipal.setMultivaluedAttribute("RUN-AS-ROLES", runAsRoles,true);
             }

             runAsRoles.add(roleToRunAs);
             return true;
           }
           else
           {
             alert("run-as role " + roleToRunAs + " has no configured principal " +
	           "(use-caller-identity is not supported for this Principal type)");
             return false;
           }
        }
        else
           ((com.borland.security.Current)current).assert_((Principal) mappedObject);
     }
     if (roleToRunAs != null && _runAsMap == null)
     {
        alert("run-as role " + roleToRunAs + " has no configured principal");
        return false;
     }
     return true;  // No configured role to run as the caller of the container invocation
   }

   /**
    * Reloads the role map from the file
    */
   public void reload() {
      FileReader fr;

      File roleDB = new File(_roleDBpath);

      // If the file is missing, the current map stays in use.
      if (!roleDB.isFile())
         return;

      long lastModifiedTime = roleDB.lastModified();
      if (_lastModifiedTime == lastModifiedTime) {
         //nothing to reload
         return;
      }

      // The new timestamp is stored before parsing. A broken file is tried once, not on every
      // tick, until it changes again.
      _lastModifiedTime = lastModifiedTime;

      RoleMap tmpRoleMap;
      try {
         fr = new FileReader(_roleDBpath);
         tmpRoleMap = RoleMap.read(new BufferedReader(fr));
         if (_logLevel >= 5) {
            _logger.notice(null, "Loaded role table " + _roleDBpath);
         }
      }
      catch (Throwable t) {
         if (_logLevel >= 4) {
            _logger.warning(null,
                          "Could not parse role DB (" + _roleDBpath + ") :" + t);
            _logger.warning(null, "Using previous table.");
         }
         // Non-fatal error
         return;
      }
      // The map is parsed into a temporary and swapped in with one assignment. Lookups see either
      // the old or the new table, never a partial one.
      _roleMap = tmpRoleMap;
   }


   private void alert(String str) {
      // Every alert is logged at level 1, the level the callers check with _logLevel >= 1.
      _logger.log(1, null, str, null, null);
   }

}
