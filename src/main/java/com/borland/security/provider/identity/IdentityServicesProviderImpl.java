package com.borland.security.provider.identity;

import com.borland.security.Wallet;
import com.borland.security.core.AuthenticationContext;
import com.borland.security.core.TargetInfo;
import com.borland.security.csiv2.ASMechImpl;
import com.borland.security.csiv2.ASMechValue;
import com.borland.security.csiv2.GssOid;
import com.borland.security.csiv2.SASMechImpl;
import com.borland.security.provider.ATSCodec;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.GSSNameFormUtil;
import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.Realm;
import com.borland.security.provider.TargetBase;
import com.borland.security.provider.X509CertificateAdapter;
import com.borland.security.provider.X509Principal;
import com.borland.security.provider.realmmgr.RealmManagerImpl;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.spi.AttributesCodec;
import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.InitializationException;
import com.borland.security.spi.NoCredentialsException;
import com.borland.security.spi.RealmManager;
import com.borland.security.spi.Target;
import com.mivotro.security.passwordbe.PasswordBackEnd;
import com.mivotro.vbroker.Logging.SimpleLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.security.URIParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSIIOP.EstablishTrustInClient;
import org.omg.CSIIOP.ServiceConfiguration;

/**
 * The identity services: realms are the entries of a JAAS configuration (but "Client" and
 * "System"), each a GSSUP target. Keeps the identities this process logs in with, authenticates
 * and imports the identities of callers, and finds run-as identities through the realm's user
 * lookup.
 */
public class IdentityServicesProviderImpl implements IdentityServicesProvider {

    private ORB _orb;
    private SimpleLogger _logger;
    private int _logLevel;
    private Configuration _config;
    private GSSUPAuthenticationMechanism _mech = new GSSUPAuthenticationMechanism();
    private ATSCodec _ats = new ATSCodec();
    private Target _defaultRealm;
    private Map _asContexts = new LinkedHashMap();
    private ArrayList _sasContexts = new ArrayList();
    private Map _identities = new Hashtable();
    private Map _realmManagers = new Hashtable();
    private byte[] _gssup;
    private PasswordBackEnd _pbe;

    private static final ASMechImpl _emptyAS = new ASMechImpl((short) 0, (short) 0, new byte[0], new byte[0]);
    private static final SASMechImpl _emptySAS =
        new SASMechImpl((short) 0, (short) 0, new ServiceConfiguration[0], new byte[0][], 0);

    /**
     * @param props the settings: "authentication.config" (the JAAS file; else the
     *        java.security.auth.login.config system property) and "defaultRealm"
     */
    public IdentityServicesProviderImpl(ORB orb, Map props, SimpleLogger logger, int logLevel) {
        _orb = orb;
        _logger = logger;
        _logLevel = logLevel;
        String defaultRealm = (String) props.get("defaultRealm");
        if (defaultRealm == null)
            defaultRealm = "BackCompat";

        String file = (String) props.get("authentication.config");
        if (file == null)
            file = System.getProperty("java.security.auth.login.config");
        ArrayList names = new ArrayList();
        if (file != null) {
            try {
                Path path = Paths.get(file);
                _config = Configuration.getInstance("JavaLoginConfig", new URIParameter(path.toUri()));
                names = entryNames(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new INITIALIZE("Cannot read the JAAS configuration " + file + ": " + e);
            }
        }

        Map targetInfo = new HashMap();
        for (Iterator i = names.iterator(); i.hasNext(); )
            targetInfo.put(i.next(), new TargetInfo());
        Map config = new HashMap();
        config.put("ORB", orb);
        config.put("Adapters", new HashMap());
        config.put("TargetInfo", targetInfo);
        config.put("LogLevel", Integer.valueOf(logLevel));
        config.put("defaultRealm", defaultRealm);
        try {
            _mech.initialize("GSSUP", config);
            _ats.initialize("ATS", config);
            _gssup = GssOid.GSSUP.getEncoded();
        } catch (InitializationException e) {
            throw new INITIALIZE(e.getMessage());
        } catch (IOException e) {
            throw new INITIALIZE(e.getMessage());
        }
        _defaultRealm = _mech.getTarget(defaultRealm);

        for (Iterator i = names.iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            Target t = _mech.getTarget(name, _config.getAppConfigurationEntry(name));
            // supports EstablishTrustInClient; CSIV2IORInterceptor adds the requirement
            _asContexts.put(name, new ASMechImpl(EstablishTrustInClient.value, (short) 0, _gssup, ((TargetBase) t).getEncoded()));
        }
        // asserted identities are GSSUP principal names (ITTPrincipalName), with the ATS attributes
        _sasContexts.add(new SASMechImpl((short) 0, (short) 0, _ats.getPrivilegeAuthorities(),
                                         new byte[][] {_gssup}, ITTPrincipalName.value));
        if (names.isEmpty() && _logLevel >= 4)
            _logger.warning(null, file == null
                            ? "No JAAS configuration (java.security.auth.login.config): no realms"
                            : "The JAAS configuration " + file + " names no realm");
    }

    /**
     * The entry names of a JAAS configuration file, but "Client" and "System".
     */
    static ArrayList entryNames(String text) {
        // comments and quoted values hold no entry names, and each entry's modules sit in braces
        text = text.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*|\"(\\\\.|[^\"\\\\])*\"", " ");
        text = text.replaceAll("\\{[^}]*\\}", " ");
        ArrayList names = new ArrayList();
        String[] parts = text.split(";");
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i].trim();
            if (name.length() > 0 && !name.equals("Client") && !name.equals("System"))
                names.add(name);
        }
        return names;
    }

    /**
     * The password back end of the default realm (BackCompatLoginModule): in the private
     * credentials of the subjects it authenticates, and for its user lookup.
     */
    public void setPBE(PasswordBackEnd pbe) {
        _pbe = pbe;
    }

    public Target getDefaultRealm() {
        return _defaultRealm;
    }

    /**
     * The realm names and their AS contexts (ASMechImpl).
     */
    public Map get_ASContexts() {
        return _asContexts;
    }

    public ArrayList get_SASContexts() {
        return _sasContexts;
    }

    public AttributesCodec getAttributesCodec() {
        return _ats;
    }

    public ASMechImpl get_EmptyASContext() {
        return _emptyAS;
    }

    public SASMechImpl get_EmptySASContext() {
        return _emptySAS;
    }

    /**
     * Logs this process in with the identity of the wallet, for the targets of its realm; a
     * certificate wallet is the SSL identity ("Certificate#SERVER" and "Certificate#CLIENT").
     */
    public Subject login(Wallet wallet) {
        Subject s = new Subject();
        wallet.populateSubject(s);
        if (wallet instanceof CertificateWallet) {
            _identities.put("Certificate#SERVER", s);
            _identities.put("Certificate#CLIENT", s);
            return s;
        }
        if (!(wallet instanceof IdentityWallet))
            throw new BAD_PARAM("Unknown Wallet " + wallet);
        Target t = new GSSUPTarget(((IdentityWallet) wallet).getTarget());
        AuthenticationContext.add(s, _mech, _mech, t, false);
        _identities.put(t.getName(), s);
        return s;
    }

    public boolean hasIdentity() {
        return !_identities.isEmpty();
    }

    /**
     * The subject logged in for the target of the given name.
     */
    public Subject getSubject(String name) throws NoCredentialsException {
        Subject s = (Subject) _identities.get(name);
        if (s == null)
            throw new NoCredentialsException("No identity for " + name);
        return s;
    }

    /**
     * The GSSUP target of the AS mechanism; null if it has none.
     */
    public Target gss_import_target(ASMechValue as) {
        if (as.target_name().length == 0 || !Arrays.equals(as.client_authentication_mech(), _gssup))
            return null;
        try {
            return _mech.getTarget(as.target_name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The authentication context of the identity logged in for the target; null if none.
     */
    public Object get_usable_authenticator(Target target) {
        Subject s = (Subject) _identities.get(target.getName());
        return s == null ? null : AuthenticationContext.get(s, target);
    }

    /**
     * Asks the handler for an identity for one of the targets (the keys of the map), in turn,
     * and logs in with the first one given.
     * @return its authentication context, or null
     */
    public Object acquire_authenticator(Map targets, CallbackHandler handler) {
        for (Iterator i = targets.keySet().iterator(); i.hasNext(); ) {
            Target t = (Target) i.next();
            Subject s = _mech.acquireCredentials(t, handler);
            if (s != null) {
                _identities.put(t.getName(), s);
                return AuthenticationContext.add(s, _mech, _mech, t, false);
            }
        }
        return null;
    }

    public Target get_target(Object authenticator) {
        return ((AuthenticationContext) authenticator).getTarget();
    }

    /**
     * Logs the user of the wallet in through its realm's login modules, with its
     * PasswordCredential in the subject.
     * @throws NO_PERMISSION if the login fails
     */
    public Subject authenticate(Wallet wallet) {
        if (!(wallet instanceof IdentityWallet))
            throw new BAD_PARAM("Unknown Wallet " + wallet);
        IdentityWallet iw = (IdentityWallet) wallet;
        Target t = new GSSUPTarget(iw.getTarget());
        Subject s = new Subject();
        s.getPrivateCredentials().add(new PasswordCredential(iw.getUser(), iw.getPassword(), t));
        if (iw.getTarget().equals(_defaultRealm.getName()) && _pbe != null)
            s.getPrivateCredentials().add(_pbe);
        try {
            LoginContext lc = new LoginContext(iw.getTarget(), s, null, _config);
            lc.login();
            AuthenticationContext.add(lc, _mech, _mech, t, false);
            return s;
        } catch (LoginException e) {
            throw loginFailed(iw, e);
        } catch (SecurityException e) {
            // no JAAS configuration at all
            throw loginFailed(iw, e);
        }
    }

    /**
     * Logs the failed login of the wallet's user; the NO_PERMISSION to raise.
     */
    private NO_PERMISSION loginFailed(IdentityWallet iw, Exception e) {
        String message = "Login failed for user " + iw.getUser() + " [" + e.getMessage() + "]";
        if (_logLevel >= 1)
            _logger.log(1, null, message, null, null);
        return new NO_PERMISSION(message, 1447175428, CompletionStatus.COMPLETED_NO);
    }

    /**
     * A subject of the wallet's identity, taken as it is.
     */
    public Subject importIdentity(Wallet wallet) {
        Subject s = new Subject();
        wallet.populateSubject(s);
        AuthenticationContext.add(s, wallet instanceof CertificateWallet ? new X509CertificateAdapter() : (IdentityAdapter) _mech);
        return s;
    }

    /**
     * The caller subject of this thread if it holds the principal, else a subject of the
     * principal alone.
     */
    public Subject getSubjectFromWrappedPrincipal(Principal principal) {
        try {
            Subject caller = ((com.borland.security.Current) _orb.resolve_initial_references("VBSharedSecurityCurrent")).getCallerSubject();
            if (caller != null && caller.getPrincipals().contains(principal))
                return caller;
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // no Current: the principal alone
        }
        Subject s = new Subject();
        s.getPrincipals().add(principal);
        AuthenticationContext.add(s, principal instanceof X509Principal ? new X509CertificateAdapter() : (IdentityAdapter) _mech);
        return s;
    }

    /**
     * The subject of "user@realm" (the default realm if none is given), as the realm's user
     * lookup finds the user; null if it does not.
     */
    public Subject getRunAsIdentity(String alias) {
        String[] names = GSSNameFormUtil.decode(alias.getBytes(StandardCharsets.UTF_8));
        String realm = names[1] != null ? names[1] : _defaultRealm.getName();
        RealmManager rm = (RealmManager) _realmManagers.get(realm);
        if (rm == null) {
            try {
                rm = realm.equals(_defaultRealm.getName()) && _pbe != null
                    ? new RealmManagerImpl(new Realm(realm), _logger, _logLevel, _config, _pbe)
                    : new RealmManagerImpl(new Realm(realm), _logger, _logLevel, _config);
            } catch (INTERNAL e) {
                // no JAAS entry for the realm, or none whose module looks users up
                return null;
            }
            _realmManagers.put(realm, rm);
        }
        Principal p = rm.getUser(names[0]);
        if (p == null)
            return null;
        Subject s = new Subject();
        s.getPrincipals().add(p);
        AuthenticationContext.add(s, _mech);
        return s;
    }
}
