/*
 * Maps between JAAS subjects, wallets and CSIv2 identity and authentication tokens for a CORBA
 * security service, and runs JAAS logins to prove the identities. Outgoing, a subject's Password
 * credential is found or acquired through a Client login and gss_init_context encodes it as a DER
 * GSSUP token; identities and authorization attributes leave as IdentityToken and
 * AuthorizationElement values. Incoming, gss_accept_context and gss_import_identity rebuild
 * VisiPrincipal objects and log them in under their realm's configuration entry. Wallets, whether
 * passed in or decrypted from a salted vault written by genVault, become principals and Password
 * credentials on a subject. Every LoginContext is built through getLoginContext, which installs
 * this instance's Configuration as the process-wide JAAS configuration and counts users across all
 * instances, and private credentials are always reached through PrivateCreds as a privileged
 * action.
 */
package com.borland.security.provider.identity;

import com.borland.security.Wallet;
import com.borland.security.csiv2.GSSNTExportedName;
import com.borland.security.csiv2.GSSNTExportedNameImpl;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.Password;
import com.borland.security.provider.Realm;
import com.borland.security.provider.RealmChoice;
import com.borland.security.provider.VisiFactory;
import com.borland.security.provider.VisiPrincipal;
import com.borland.security.provider.authn.Configuration;
import com.borland.security.spi.RealmManager;
import com.borland.security.spi.SecurityServiceProvider;
import com.borland.security.util.CertUtil;
import com.borland.security.util.DerInputStream;
import com.borland.security.util.DerOutputStream;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;

import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.GSSTokenHolder;
import org.omg.CSI.ITTAbsent;
import org.omg.CSI.ITTAnonymous;
import org.omg.CSI.ITTDistinguishedName;
import org.omg.CSI.ITTPrincipalName;
import org.omg.CSI.ITTX509CertChain;
import org.omg.CSI.IdentityToken;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.PortableInterceptor.ORBInitInfo;

/**
 * IdentityServicesImpl
 *
 * Identity Services API Implementation
 * Realms based on JAAS
 *
 */
public class IdentityServicesImpl extends VisiFactory implements
        com.borland.security.spi.IdentityServicesProvider {

    /**
     * Context of the most recent System login made by either login path; logout() ends only this
     * one, and each later System login replaces it.
     */
    private LoginContext _lc;//for System login only
    private Principal _primary;
    /**
     * Realm named by the defaultRealm property, or BackCompat when the property is absent;
     * principal-name identity tokens are mapped into it, and subjects logging in to a realm of the
     * same name also receive _pbe.
     */
    private Realm _defaultRealm = null;
    /**
     * Built on first use by getAnonymous and returned unchanged afterwards.
     */
    private Principal _anonymous;
    private SecurityServiceProvider _provider;
    private SimpleLogger _logger;
    private int _logLevel;
    /**
     * CDR encapsulation codec, version 1.2, made in the constructor; gss_init_context passes it to
     * Password.getEncoded and gss_accept_context uses it to decode the GSSUP InitialContextToken,
     * so both sides share one encoding.
     */
    private org.omg.IOP.Codec _codec;
    private com.mivotro.vbroker.orb.ORB _orb;
    /**
     * Source of the JAAS entries named Client, System and each realm name; getLoginContext
     * installs it process-wide before any LoginContext is built.
     */
    private Configuration _config = null;//login configuration
    /**
     * Set only in the constructor, from whether the configuration had a Client or System entry;
     * setConfiguration does not recompute these two flags.
     */
    private boolean _hasClientConfig = false;
    private boolean _hasSystemConfig = false;
    /**
     * Both flags default to true and change only when the matching property is present: any value
     * other than true, in any case, turns the feature off.
     */
    private boolean _enableReactiveLogin = true;
    private boolean _enableReauthenticate = true;
    /**
     * Object from setPBE; authenticate and gss_accept_context add it to a fresh subject's private
     * credentials before JAAS login when the realm's name equals the default realm's name.
     */
    private org.omg.CORBA.Object _pbe;
    /**
     * Attribute key under which gss_export_identity caches the token it built on the principal, so
     * later exports of that principal return the same token.
     */
    private static final String _identityToken = "IdentityToken";
    /**
     * Caller authorization type mask; it contains every bit of the local sec_attr_type_id, so
     * 0x56422100 | 0x56420000 is still 0x56422100 and an element passing this test also passes the
     * attribute-type test.
     */
    private static final int sec_authz_caller_type = 0x56422100;
    /**
     * One-slot callback array that gss_delete_context refills with an error message each time a
     * password is rejected.
     */
    private Callback[] _badpswd = new Callback[1];
    /**
     * Shared by every instance: the configuration last installed process-wide, changed only inside
     * getLoginContext while holding the class lock.
     */
    private static volatile Configuration _currentConfig = null;
    /**
     * Number of getLoginContext calls between their increment and the decrement in the finally
     * block; a different configuration may be installed only while it is zero.
     */
    private static volatile short _inUse = 0;

    /*Constructor*/
    public IdentityServicesImpl(
            ORBInitInfo info,
            Map props,
            SecurityServiceProvider sp,
            SimpleLogger logger,
            int logLevel,
            Configuration c) {

        // The cast requires the init info to be an ORBInitInfoExt; the vendor ORB is kept for
        // Password.getEncoded in gss_init_context.
        _orb = (com.mivotro.vbroker.orb.ORB) ((ORBInitInfoExt) info).orb();
        try {
            // The encoding is CDR encapsulation, major 1, minor 2; an unknown encoding is surfaced
            // as a CORBA INTERNAL so construction fails.
            _codec = info.codec_factory().create_codec(
                    new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        } catch (org.omg.IOP.CodecFactoryPackage.UnknownEncoding encoding) {
            throw new INTERNAL("Fail to create codec : " + encoding.toString());
        }

        _config = c;
        // A missing defaultRealm property falls back to the realm name BackCompat.
        String dr = (String) props.get("defaultRealm");
        if (dr == null) {
            dr = "BackCompat";
        }

        _defaultRealm = new Realm(dr);
        _provider = sp;
        _logger = logger;
        _logLevel = logLevel;

        String s = (String) props.get("reactiveLogin");
        if (s != null) {
            _enableReactiveLogin = s.equalsIgnoreCase("true");
        }
        s = (String) props.get("reauthenticateOnFailure");
        if (s != null) {
            _enableReauthenticate = s.equalsIgnoreCase("true");
        }
        // Probes the configuration once for Client and System entries; a null entry leaves the
        // flag false, and any exception, including a null configuration, leaves both false.
        try {
            javax.security.auth.login.AppConfigurationEntry[] cf =
                    _config.getAppConfigurationEntry("Client");
            if (cf != null) {
                _hasClientConfig = true;
            }
            cf = _config.getAppConfigurationEntry("System");
            if (cf != null) {
                _hasSystemConfig = true;
            }
        } catch (Exception ex) {
            _hasClientConfig = false;
            _hasSystemConfig = false;
        }

    }

    /**
     * Stores the object that later default-realm logins add to their subject; null means none is
     * added.
     */
    public void setPBE(org.omg.CORBA.Object o) {
        _pbe = o;
    }

    /**
     * Replaces the configuration used by later logins, but the Client and System flags keep the
     * values computed in the constructor.
     */
    public void setConfiguration(Configuration c) {
        this._config = c;
    }

    public org.omg.CORBA.Object getPBE() {
        return _pbe;
    }

    /**
     * Log in using a CallbackHandler and the System login configuration.
     *
     * Throws NO_PERMISSION if login is unsuccessful
     */
    public javax.security.auth.Subject login(javax.security.auth.Subject s,
            javax.security.auth.callback.CallbackHandler handler) {
        // A JAAS System login runs only when a handler is given and a System entry exists; a
        // failure of either kind becomes NO_PERMISSION and success returns the subject the context
        // filled.
        if (handler != null) { //prompt user
            if (_hasSystemConfig) {
                try {
                    //loginModule to get credentials
                    _lc = getLoginContext(_config, "System", s, handler);
                    _lc.login();
                    return _lc.getSubject();
                } catch (javax.security.auth.login.FailedLoginException fe) {
                    throw new org.omg.CORBA.NO_PERMISSION(
                            "Login failed " + fe.getMessage());
                } catch (javax.security.auth.login.LoginException e) {
                    throw new org.omg.CORBA.NO_PERMISSION(
                            "Login failed " + e.getMessage());
                }
            }
        }
        // Without a System login the subject is returned as given, even null, unless a Client
        // entry exists, in which case a null subject is replaced by a new empty one.
        if (!_hasClientConfig) {
            return s;
        }
        return s != null ? s : new javax.security.auth.Subject();
    }

    public javax.security.auth.Subject login(
            javax.security.auth.Subject s,
            InputStream is,
            byte[] passphrase) {

        // Vault login: readVault decrypts the stream and adds its wallets to the subject's private
        // credentials, then the private login turns them into principals and passwords.
        if (s == null) {
            s = new Subject();
        }

        Subject vaultSubject = readVault(s, is, passphrase);
        // A null or empty stream adds nothing, so the subject is returned without any login.
        if (vaultSubject == null) {
            return s;
        }

        return login(vaultSubject, true);
    }

    /**
     * login using credentials held by this subject.
     * useSystemLogin indicates whether the System login configuration is to be used
     */
    private Subject login(javax.security.auth.Subject s, boolean useSystemLogin) {
        // With a System entry and useSystemLogin, JAAS handles the wallets and the loop below is
        // skipped; otherwise each wallet on the subject is turned into a principal plus a Password
        // credential here.
        if (s == null) //nothing to do anyway?
        {
            return null;
        }
        try {
            if (useSystemLogin) {
                if (_hasSystemConfig) {
                    _lc = getLoginContext(_config, "System", s, null);
                    _lc.login();
                }
            }
            if (!useSystemLogin || (!_hasSystemConfig)) {
                // The class-filtered set comes from Subject.getPrivateCredentials(Class), so it is
                // iterated as a snapshot of the wallets present when the call was made.
                Set set = new PrivateCreds(s, Wallet.class).get();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Wallet wallet = (Wallet) itr.next();
                    if (wallet instanceof IdentityWallet) {
                        IdentityWallet idwallet = (IdentityWallet) wallet;
                        VisiPrincipal user = (VisiPrincipal) import_wallet(idwallet);
                        // The password chars are converted to UTF-8 bytes, so a password such as
                        // "pä" becomes three bytes bound to the imported principal.
                        Password pswd = new Password(
                                new String(idwallet.getPassword()).getBytes("UTF-8"), user);
                        s.getPrincipals().add(user);
                        new PrivateCreds(s).get().add(pswd);
                    } else if (wallet instanceof CertificateWallet) {
                        try {
                            // remove the wallet reference
                            itr.remove();
                            // this is a certificate wallet, we need to read the keystore from it
                            Set priKS = new PrivateCreds(s).get();
                            Iterator it1 = priKS.iterator();
                            while (it1.hasNext()) {
                                if (it1.next() instanceof KeyStore) {
                                    it1.remove();
                                }
                            }
                            CertificateWallet certWallet = (CertificateWallet) wallet;
                            KeyStore ks = certWallet.getKeyStore();
                            new PrivateCreds(s).get().add(ks);
                            Certificate certificate = ks.getCertificate(certWallet.alias());
                            VisiPrincipal user = (VisiPrincipal) import_wallet(certWallet);
                            Password pswd = new Password(
                                    new String(certWallet.getPassword()).getBytes("UTF-8"), user);
                            // Only an X.509 certificate under the wallet's alias supplies DN
                            // attributes; the full chain is stored on the principal either way,
                            // for gss_export_X509Chain and identity export.
                            if (certificate instanceof X509Certificate) {
                                user.setDNAttributes(
                                        ((X509Certificate) certificate).getSubjectDN().getName());
                            }
                            // set the certchain on the principal
                            user.setAttribute("X509CERTIFICATECHAIN",
                                    certWallet.getCertificateChain(), true);
                            s.getPrincipals().add(user);
                            new PrivateCreds(s).get().add(pswd);
                        } catch (Exception e) {
                            // Any failure while reading a certificate wallet, including a missing
                            // keystore or alias, is reported as BAD_PARAM naming the wallet.
                            throw new BAD_PARAM("Could not read wallet" + wallet);
                        }
                    } else {
                        // Only IdentityWallet and CertificateWallet are understood; any other
                        // wallet aborts the login with BAD_PARAM.
                        throw new BAD_PARAM("Unknown Wallet " + wallet);
                    }
                }
            }
        } catch (javax.security.auth.login.LoginException ex) {
            // Both a JAAS failure and an encoding failure are turned into NO_PERMISSION with the
            // cause's message.
            throw new org.omg.CORBA.NO_PERMISSION(
                    "Login failed " + ex.getMessage());
        } catch (java.io.UnsupportedEncodingException uex) {
            throw new org.omg.CORBA.NO_PERMISSION(
                    "Login failed " + uex.getMessage());
        }
        /* remove the wallet, if any from the cred list of the subject for security purposes
         */
        try {
            // After login the wallet objects are dropped from the subject's own private credential
            // set so only the derived passwords and keystores stay; errors here are ignored and
            // the subject is still returned.
            Set ss = new PrivateCreds(s).get();
            Iterator itr = ss.iterator();
            while (itr.hasNext()) {
                Object o = itr.next();
                if ((o instanceof IdentityWallet) ||
                        (o instanceof CertificateWallet)) {
                    itr.remove();
                }
            }
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Log in using wallets
     * useSystemLogin indicates whether the System login configuration is to be used
     */
    public javax.security.auth.Subject login(javax.security.auth.Subject s,
            com.borland.security.Wallet[] wallets, boolean useSystemLogin) {
        // All wallets are added to the subject before the private login runs, so System login
        // modules see them as private credentials; a null array is rejected rather than ignored.
        if (s == null) {
            s = new Subject();
        }
        if (wallets != null) {
            new PrivateCreds(s).get().addAll(java.util.Arrays.asList(wallets));
            return login(s, useSystemLogin);
        } else {
            throw new BAD_PARAM("No wallets");
        }
    }

    /**
     * Log in using a wallet
     */
    public javax.security.auth.Subject login(
            javax.security.auth.Subject s, com.borland.security.Wallet wallet) {
        // A single wallet never goes through the System configuration: it is always converted
        // directly by the private login.
        if (s == null) {
            s = new Subject();
        }
        if (wallet != null) {
            new PrivateCreds(s).get().add(wallet);
            return login(s, false);
        } else {
            throw new BAD_PARAM("No wallet");
        }
    }

    /*
    * Log out
    */
    public void logout() {
        // Ends only the context from the last System login; when no System login has happened this
        // does nothing.
        try {
            if (_lc != null) {
                _lc.logout();
            }
        } catch (javax.security.auth.login.LoginException ex) {
            throw new org.omg.CORBA.NO_PERMISSION(
                    "Logout failed " + ex.getMessage());
        }
    }

    /**
     * Obtain the principal for given target
     */
    public java.security.Principal getPrincipal(
            javax.security.auth.Subject s, String target) {
        // Returns the first principal the subject's VisiPrincipal set yields whose realm equals a
        // Realm built from the target name; a null subject or no match gives null.
        java.security.Principal myP = null;
        if (s == null) {
            return null;
        }
        myP = (Realm) import_target(target);

        Iterator i = s.getPrincipals(VisiPrincipal.class).iterator();
        while (i.hasNext()) {
            VisiPrincipal p = (VisiPrincipal) i.next();
            if (p.getRealm().equals(myP)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Import a native target name.
     */
    public java.security.Principal import_target(String target) {
        // No lookup is made: any string, including one naming no configured realm, becomes a
        // Realm.
        return new Realm(target);
    }


    /**
     * Creates a principal from the given identity.
     * expected format is <user>@<realm>; without a realm the default realm is used
     */
    public java.security.Principal import_identity(String user) {
        // The first @ splits the name: "alice@corp" gives user alice in realm corp, "a@b@c" gives
        // user a in realm b@c, and "alice" alone uses the default realm.
        int ind = user.indexOf("@");
        Principal target;
        String myuser;
        if (ind == -1) {
            target = getDefaultRealm();
            myuser = user;
        } else {
            myuser = user.substring(0, ind);
            target = import_target(user.substring(ind + 1));
        }

        // look up the realm manager of the target realm
        RealmManager rm = _provider.getRealmManager(target);
        // A realm with no realm manager yields null, and any exception from the user lookup or the
        // VisiPrincipal cast is also turned into null.
        if (rm == null) return null;

        try {
            return getAuthenticatedVisiPrincipal((VisiPrincipal) rm.getUser(myuser));
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Obtains default target for the process.
     */
    public java.security.Principal getDefaultRealm() {
        return _defaultRealm;
    }


    /**
     * Creates a principal from a wallet.
     */
    public java.security.Principal import_wallet(
            com.borland.security.Wallet wallet) {
        // An identity wallet becomes a principal in the wallet's realm with CN set to the user
        // name and AuthMode auth_UP; a failure to set AuthMode is ignored.
        if (wallet instanceof IdentityWallet) {
            IdentityWallet iw = (IdentityWallet) wallet;
            String target = iw.getRealm();
            Realm r = (Realm) import_target(target);
            HashMap dn = new HashMap();
            dn.put("CN", iw.getUser());
            VisiPrincipal p = new VisiPrincipal(r, dn, new HashMap(), new HashMap());
            try {
                p.setAttribute("AuthMode",
                        Integer.toString(VisiPrincipal.auth_UP),
                        true);
            } catch (Exception ex) {
            }
            return getAuthenticatedVisiPrincipal(p);
        } else if (wallet instanceof CertificateWallet) {
            // A certificate wallet becomes a principal in the CERTIFICATE realm, the realm name
            // canAuthenticateToTransport looks for, with the alias map passed as the third map
            // argument and AuthMode auth_PK.
            CertificateWallet cw = (CertificateWallet) wallet;
            String alias = cw.alias();
            HashMap dn = new HashMap();
            dn.put("CN", alias);
            VisiPrincipal p = new VisiPrincipal(
                    "CERTIFICATE", new HashMap(), dn, new HashMap());
            try {
                p.setAttribute("AuthMode",
                        Integer.toString(VisiPrincipal.auth_PK),
                        true);
            } catch (Exception ex) {
            }
            return getAuthenticatedVisiPrincipal(p);
        }
        // Any other wallet type, or null, yields null.
        return null;
    }

    /**
     * Returns the anonymous principal, creating it on first use.
     */
    public java.security.Principal getAnonymous() {
        // Checked again under the instance lock so concurrent first calls build the anonymous
        // principal only once.
        if (_anonymous == null) {
            synchronized (this) {
                if (_anonymous == null) {
                    // The anonymous identity is a user named anonymous in a realm named anonymous
                    // with a null password.
                    com.borland.security.Wallet w =
                            new com.borland.security.provider.IdentityWallet(
                                    "anonymous", (char[]) null, "anonymous");
                    _anonymous = import_wallet(w);
                }
            }
        }
        return _anonymous;
    }


    /*
     * Returns a Principal corresponding to the target name.
     */
    public java.security.Principal gss_import_target(GSSNTExportedName target) {
        // Wraps a received GSSNT name as a Realm; gss_export_target performs the reverse and
        // requires the principal to be a Realm.
        return new Realm(target);
    }

    /************************************************************************
     * Reverse mapping from Principal to gss name.
     *
     * @param target An internal Principal reference.
     *
     * @result The corresponding GSSNT name.
     *************************************************************************/
    public GSSNTExportedName gss_export_target(java.security.Principal target) {
        return ((Realm) target).getTarget();
    }

    /**
     * Identity wallets are proved by a JAAS login under the realm's own name; certificate wallets
     * are not logged in, and their principal is built directly from the chain.
     */
    public java.security.Principal authenticate(Wallet wallet) {
        if (wallet instanceof IdentityWallet) {
            IdentityWallet iwallet = (IdentityWallet) wallet;
            try {
                Realm realm = (Realm) import_target(iwallet.getRealm());
                HashMap dn = new HashMap();
                dn.put("CN", iwallet.getUser());
                VisiPrincipal p = new VisiPrincipal(realm, dn, new HashMap(), new HashMap());
                p.setAttribute("AuthMode",
                        Integer.toString(VisiPrincipal.auth_UP), true);
                // The wallet is destroyed once its password has been copied into the Password
                // credential, so the caller's wallet can't be reused afterwards.
                String spass = new String(iwallet.getPassword());

                com.borland.security.provider.Password pw =
                        new com.borland.security.provider.Password(spass.getBytes("UTF-8"), p);
                iwallet.destroy();

                javax.security.auth.Subject subject =
                        new javax.security.auth.Subject();

                // for default realm subjects, if we have a pbe, add it
                if (realm.getName().equals(getDefaultRealm().getName()) && _pbe != null)
                    new PrivateCreds(subject).get().add(_pbe);

                new PrivateCreds(subject).get().add(pw);
                // The realm name doubles as the JAAS entry name, so realm corp needs a corp entry
                // in the configuration; the login modules find the password among the subject's
                // private credentials.
                LoginContext lc = getLoginContext(_config, p.getRealmName(), subject, null);

                lc.login();
                // A successful login must leave at least one principal of the VisiPrincipal class
                // on the subject; the first one the set yields is returned, not the locally built
                // principal.
                Set s = subject.getPrincipals(p.getClass());
                if ((s == null) || (s.size() <= 0)) {
                    throw new LoginException("Authentication Failed");
                } else {
                    return (Principal) s.iterator().next();
                }
            } catch (javax.security.auth.login.LoginException ex) {
                // The failure is logged only at log level 1 or above, and both JAAS and any other
                // failure end in NO_PERMISSION naming the user.
                if (_logLevel >= 1) {
                    alert("Login failed for user " + iwallet.getUser() +
                            "[" + ex.getMessage() + "]");
                }
                throw new org.omg.CORBA.NO_PERMISSION(
                        "Login failed for user " + iwallet.getUser() +
                                "[" + ex.getMessage() + "]");
            } catch (Exception e) {
                throw new org.omg.CORBA.NO_PERMISSION(
                        "Login failed for user " + iwallet.getUser());
            }
        } else if (wallet instanceof CertificateWallet) {
            try {
                CertificateWallet cwallet = (CertificateWallet) wallet;
                // get the Certificate chain and check
                X509Certificate[] certChain = cwallet.getCertificateChain();
                if (certChain != null) {
                    VisiPrincipal p =
                            (VisiPrincipal) import_wallet(cwallet);
                    // The name is set from the subject DN of the first certificate, so the chain
                    // is expected to start with the caller's own certificate.
                    p.setName(Integer.toString(VisiPrincipal.auth_PK),
                            certChain[0].getSubjectDN().getName());
                    p.setAttribute("X509CERTIFICATECHAIN", certChain,
                            true);
                    return p;
                } else {
                    throw new org.omg.CORBA.NO_PERMISSION(
                            "Invalid Certificate wallet, No certificates found");
                }
            } catch (Exception e) {
                throw new org.omg.CORBA.NO_PERMISSION(
                        "Error importing Certificate Wallet");
            }
        }
        // Wallets of any other type are neither authenticated nor rejected: null is returned.
        return null;

    }


    /**
     * Initializes a principal from a client identity.
     */
    public Principal gss_import_identity(IdentityToken identity) {
        // Absent maps to null, anonymous to the shared anonymous principal, a principal name to
        // the default realm, and an X.509 chain to a certificate wallet; distinguished names and
        // any other kind raise INTERNAL.
        switch (identity.discriminator()) {
            case ITTAbsent.value:
                {
                    return null;
                }
            case ITTAnonymous.value:
                return getAnonymous();

            case ITTPrincipalName.value://maps this identity to the default realm
                try {
                    GSSNTExportedName principal = new GSSNTExportedNameImpl(identity.principal_name());
                    VisiPrincipal p = new VisiPrincipal(principal, getDefaultRealm());
                    return getAuthenticatedVisiPrincipal(p);
                } catch (Exception e) {
                    throw new INTERNAL("Fail to create principal from GSSNT : " +
                            e.toString());
                }

            case ITTX509CertChain.value:
                try {
                    // decode the certificate chain and authenticate with it
                    java.io.ByteArrayInputStream in =
                            new java.io.ByteArrayInputStream(
                                    identity.certificate_chain());
                    // The token holds certificates back to back, so they are decoded one after
                    // another until the stream is empty; the order read is the order kept in the
                    // chain.
                    ArrayList certChainList = new ArrayList();
                    while (in.available() > 0) {
                        X509Certificate c = CertUtil.getX509Certificate(in);
                        certChainList.add(c);
                    }
                    X509Certificate[] certChain =
                            (X509Certificate[]) certChainList.toArray(
                                    new X509Certificate[certChainList.size()]);
                    CertificateWallet certWallet =
                            new CertificateWallet(certChain);
                    // authenticate uses the first decoded certificate's subject DN as the
                    // principal name; any decoding or authentication failure is reported as
                    // INTERNAL.
                    return authenticate(certWallet);
                } catch (Exception ecc) {
                    throw new INTERNAL(
                            "Fail to create principal from X509 chain : " +
                                    ecc.toString());
                }
            case ITTDistinguishedName.value:
                throw new INTERNAL(
                        "No support for X501DN identity token");

            default:
                throw new INTERNAL("No support for identity extension");
        }
    }

    public IdentityToken gss_export_identity(Principal cp) {
        // The token is built once per principal and cached on it under _identityToken; later calls
        // return the cached token even if the principal's attributes changed since.
        if (cp != null) {
            VisiPrincipal myprinc = (VisiPrincipal) cp;
            IdentityToken token =
                    (IdentityToken) myprinc.getAttribute(_identityToken);
            if (token == null) {
                token = new IdentityToken();
            } else {
                return token;
            }

            try {
                // AuthMode "0", the same test genVault uses for identity wallets, exports the GSS
                // exported name; any other mode exports the principal's encoded certificate chain,
                // and a missing AuthMode ends in INTERNAL.
                String authMode = (String) myprinc.getAttribute("AuthMode");
                if (authMode.equalsIgnoreCase("0")) {
                    GSSNTExportedName principalName = myprinc.export();
                    token.principal_name(principalName.getEncoded());
                } else {
                    // get the x509 cert chain from the CP
                    byte[] b = myprinc.getEncoded();
                    token.certificate_chain(b);
                }

                myprinc.setAttribute(_identityToken, token, true);
                return token;
            } catch (Exception e) {
                throw new INTERNAL("Fail to create identity token : " +
                        e.toString());
            }
        } else {//Anonymous
            // A null principal is sent as an absent identity, which gss_import_identity maps back
            // to null.
            IdentityToken token = new IdentityToken();
            token.absent(true);
            return token;
        }
    }

    /**
     * Returns the first Password on the subject whose realm is the given target; a null subject or
     * no match gives null, and a target that is not a Realm is rejected with BAD_PARAM.
     */
    public Object get_usable_authenticator(Subject s, Principal p) {
        if (s == null)
            return null;

        if (!(p instanceof Realm))
            throw new BAD_PARAM("target_name " + p.getName() + " is not a target");

        Iterator i = new PrivateCreds(s, Password.class).get().iterator();
        while (i.hasNext()) {
            Password pw = (Password) i.next();
            if (pw.forRealm((Realm) p)) {
                return pw;
            }
        }
        return null;
    }

    /**
     * Acquires an authenticator for the requested target name.
     * Returns null if an authenticator cannot be acquired.
     */
    public Object acquire_authenticator(Subject s, CallbackHandler h,
                                        Set targets) {
        // Reactive login needs all four: the feature enabled, a handler to prompt with, a Client
        // entry and a subject; otherwise null means no authenticator could be acquired.
        if ((_enableReactiveLogin == false) ||
                (h == null) ||
                (_hasClientConfig == false) ||
                (s == null)) {
            return null;
        }

        try {
            // The RealmChoice carrying the requested targets is put among the subject's private
            // credentials before the Client login, and what its clear() returns after a successful
            // login becomes the authenticator; a login failure gives null.
            RealmChoice rc = new RealmChoice(targets);
            new PrivateCreds(s).get().add(rc);

            LoginContext lc = getLoginContext(_config, "Client", s, h);

            lc.login();
            return rc.clear();
        } catch (LoginException le) {
            return null;
        }
    }


    /*
     * Determines the target name of this authenticator.
     * All authenticators have to know their target name.
     */
    public Principal get_target(Object auth) {
        // Authenticators handed out here are Password objects, so the target is the realm the
        // password was made for.
        return ((Password) auth).getRealm();
    }

    //for activation policy checking for a reliable listener
    public boolean canAuthenticateToTransport(javax.security.auth.Subject s) {
        // True when any Password on the subject belongs to a principal in the CERTIFICATE realm,
        // the realm that certificate wallets are imported into; a null subject gives false.
        if (s != null) {
            Iterator i = new PrivateCreds(s, Password.class).get().iterator();
            while (i.hasNext()) {
                Password pw = (Password) i.next();
                if (pw != null) {
                    if (pw.getPrincipal().getRealm().getName().equals(
                            "CERTIFICATE")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public X509Certificate[] gss_export_X509Chain(javax.security.auth.Subject s) {

        if (s == null) {
            return null;
        }

        // Only the first VisiPrincipal the subject's set yields is examined; if it has no
        // X509Certificate[] stored under X509CERTIFICATECHAIN the result is null, even when
        // another principal has one.
        Set set = s.getPrincipals(VisiPrincipal.class);
        Iterator iter = set.iterator();
        VisiPrincipal visiPrincipal;
        try {
            visiPrincipal = (VisiPrincipal) iter.next();
        } catch (NoSuchElementException e) {
            return null;
        }
        if (visiPrincipal == null) {
            return null;
        }

        Object obj = visiPrincipal.getAttribute("X509CERTIFICATECHAIN");

        if (!(obj instanceof X509Certificate[])) {
            return null;
        }

        return (X509Certificate[]) obj;
    }

    /*
     * Gets the first token to send for authentication to the target.
     *
     * @param An authentication token.
     *
     * @result The next token to send to the target, or null.
     */
    public byte[] gss_init_context(Object auth) {
        // Boolean.FALSE is compared by identity and stands for no authenticator, producing an
        // empty token; anything else must be a Password.
        if (auth == Boolean.FALSE)
            return new byte[0];

        Password pw = (Password) auth;
        //credentials set during acquire_authenticator or get_usable_authenticator
        DerOutputStream os = new DerOutputStream();
        try {
            os.putOID(com.borland.security.csiv2.GssOid.GSSUP.id());
            os.putOctetString(
                    pw.getEncoded(_orb, _codec));
            return os.toByteArray();
        } catch (java.io.IOException e) {
            throw new INTERNAL("Fail to create client_authn_token : " +
                    e.toString());
        }
    }

    /**
     * Delete an authenticator from the subject
     */
    public Object gss_delete_context(javax.security.auth.Subject s,
                                     Object auth,
                                     byte[] token,
                                     CallbackHandler handler) {
        // A Boolean authenticator has nothing to remove, so no retry is attempted.
        if (auth instanceof Boolean)
            return null;

        Password pw = (Password) auth;

        // The rejected password and its principal are removed from the subject first, so a later
        // get_usable_authenticator can't return them again.
        new PrivateCreds(s).get().remove(pw);
        s.getPrincipals().remove(pw.getPrincipal());

        // Without a Client entry or with reauthentication off, the failure ends here with null and
        // no new prompt.
        if ((_hasClientConfig == false) ||
                (_enableReauthenticate == false)) {
            return null;
        }

        /* reauthentication is enabled. an identity that was already
         * authenticated locally cannot be retried.
         */
        if (pw.getPrincipal().isAuthenticated())
            throw new org.omg.CORBA.NO_PERMISSION("Identity is authenticated locally, but failed authentication at server");

        // Retry is limited to the single realm of the rejected password.
        Set targets = new HashSet();
        targets.add(pw.getRealm());
        //set the bad password callback to notify the user
        _badpswd[0] = new TextOutputCallback(TextOutputCallback.ERROR,
                "Invalid Password for realm "
                        + pw.getRealm());

        // The handler is told the password was invalid before being prompted again; if it can't
        // display the message the error is ignored and the retry still runs.
        try {
            if (handler != null && _hasClientConfig) {
                handler.handle(_badpswd);

            }
        } catch (java.io.IOException ex) {
        } catch (javax.security.auth.callback.UnsupportedCallbackException e) {
        }
        return acquire_authenticator(s, handler, targets);
    }

    /**
     * Complete the establishment of a security context happening asynchronously
     **/
    public void gss_complete_context(Object auth, byte[] token) {
    }

    /*
     * Accept a token from remote.
     *
     * @param in The token received from the remote entity; cleared afterwards.
     *
     * @result The principal for the remote entity.
     */
    public Principal gss_accept_context(GSSTokenHolder in) throws LoginException {
        // The outer finally empties the holder's bytes on every path, including the anonymous and
        // failure returns, so the received token is not kept by the caller's holder.
        try {
            try {
                // A missing or empty token is treated as an anonymous caller rather than a
                // failure.
                if ((in == null) || (in.value.length == 0)) {
                    return getAnonymous();
                }
                DerInputStream is = new DerInputStream(in.value);
                // Only a token starting with the GSSUP OID is decoded; any other mechanism returns
                // null instead of failing.
                if (is.getOID().equals(com.borland.security.csiv2.GssOid.GSSUP.id())) {
                    byte[] contextToken = is.getOctetString();
                    org.omg.GSSUP.InitialContextToken tok =
                            org.omg.GSSUP.InitialContextTokenHelper.extract(
                                    _codec.decode_value(contextToken, org.omg.GSSUP.InitialContextTokenHelper.type()));
                    GSSNTExportedName realmName = new GSSNTExportedNameImpl(tok.target_name);
                    Realm target = (Realm) gss_import_target(realmName);
                    HashMap dn = new HashMap();
                    // The user name bytes are decoded as UTF-8 to form the CN, mirroring how
                    // passwords are encoded on the sending side.
                    dn.put("CN", new String(tok.username, "UTF-8"));
                    VisiPrincipal p = new VisiPrincipal(target, dn, new HashMap(), new HashMap());

                    p.setAttribute("AuthMode",
                            Integer.toString(VisiPrincipal.auth_UP),
                            true);
                    Password pw =
                            new com.borland.security.provider.Password(tok.password,
                                    p);
                    Subject subject = new javax.security.auth.Subject();
                    // for default realm subjects, if we have a pbe, add it   
                    if (target.getName().equals(getDefaultRealm().getName()) && _pbe != null)
                        new PrivateCreds(subject).get().add(_pbe);

                    new PrivateCreds(subject).get().add(pw);
                    // As in authenticate, the realm named in the token selects the JAAS entry, and
                    // the first VisiPrincipal left on the subject after login is the result.
                    LoginContext lc = getLoginContext(_config, p.getRealmName(), subject, null);
                    lc.login();
                    Set s = subject.getPrincipals(p.getClass());
                    if ((s == null) || (s.size() <= 0)) {
                        throw new LoginException("Authentication Failed");
                    } else {
                        return (Principal) s.iterator().next();
                    }
                } else {
                    // not a GSSUP token
                    return null;
                }
            } catch (LoginException ex) {
                // A JAAS failure is logged at level 1 or above and rethrown unchanged; every other
                // Throwable, including decoding errors, becomes a plain LoginException with no
                // cause.
                if (_logLevel >= 1) {
                    alert("Login failed for user!!!");
                }
                throw ex;
            } catch (Throwable e) {
                throw new LoginException("Login failed");
            }

        } finally {
            if (in != null) {
                in.value = new byte[0];
            }
        }
    }

    public Principal gss_accept_context(X509Certificate[] certChain) throws LoginException {
        try {
            // A non-empty chain yields a CERTIFICATE-realm principal named from the first
            // certificate's subject DN, with no JAAS login; an empty or null chain and any other
            // error both surface as LoginException "Login failed".
            if ((certChain != null) && (certChain.length > 0)) {
                VisiPrincipal p =
                        new VisiPrincipal("CERTIFICATE",
                                new HashMap(), new HashMap(), new HashMap());
                p.setName(Integer.toString(VisiPrincipal.auth_PK),
                        certChain[0].getSubjectDN().getName());
                p.setAttribute("X509CERTIFICATECHAIN", certChain,
                        true);
                return getAuthenticatedVisiPrincipal(p);
            } else {
                throw new LoginException("Chain invalid");
            }
        } catch (Exception e) {
            throw new LoginException("Login failed");
        }
    }

    public boolean import_authorization_elements(
            AuthorizationElement[] authzElemSeq, java.security.Principal target,
            java.security.Principal source) {

        // When a target is given and differs from the source, the trust provider must accept the
        // source asserting that identity, or nothing is applied and false is returned.
        int sec_attr_type_id = 0x56420000;

        if (target != null && !target.equals(source)) {
            if (!_provider.getTrustProvider().isAssertionTrusted(source, target))
                return false;
        }

        //apply the caller authorization attributes to the target
        if (authzElemSeq != null) {
            for (int i = 0; i < authzElemSeq.length; i++) {
                AuthorizationElement elem = authzElemSeq[i];
                if (elem != null) {
                    // An element is applied only when its type has every bit of both masks set:
                    // the 0x56422100 type written by export_authorization_elements passes both
                    // tests.
                    if ((elem.the_type & sec_attr_type_id) == sec_attr_type_id) {
                        if ((elem.the_type & sec_authz_caller_type) == sec_authz_caller_type) {
                            // Elements whose target is null or not a VisiPrincipal are skipped,
                            // yet the call still returns true.
                            if (target != null) {
                                if (target instanceof VisiPrincipal) {
                                    ((VisiPrincipal) target).setAuthorizationAttributesFromEncoded(
                                            elem.the_element);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Also true for a null element array or one with no matching element.
        return true;
    }

    public AuthorizationElement[] export_authorization_elements(
            java.security.Principal source) {

        byte[] encoded = null;
        ArrayList list = null;
        // The result is either empty or a single caller-attribute element; only a VisiPrincipal
        // with encoded authorization attributes contributes one.
        AuthorizationElement retval[] = new AuthorizationElement[0];
        int sec_attr_type_id = 0x56420000;

        list = new ArrayList();
        if (source != null) {
            if (source instanceof VisiPrincipal) {
                encoded = ((VisiPrincipal) source).getEncodedAuthorizationAttributes();
                if (encoded != null)
                    list.add(new AuthorizationElement(sec_attr_type_id
                            | sec_authz_caller_type,
                            encoded));
            }
        }
        if (list.size() != 0)
            retval = (AuthorizationElement[]) list.toArray(retval);
        return retval;
    }

    /**
     * Writes the subject's principals, then public credentials, then private credentials to the
     * logger at debug level, each section between start and end markers.
     */
    private static void dump(Subject s, SimpleLogger logger) {
        if (s == null)
            logger.debug(" null subject ");
        Set ss = s.getPrincipals();
        Iterator it = ss.iterator();
        logger.debug(" Principals = ");
        while (it.hasNext())
            logger.debug(it.next().toString());
        logger.debug(" End of principals...");
        ss = s.getPublicCredentials();
        it = ss.iterator();
        logger.debug(" Public Credentials = ");
        while (it.hasNext())
            logger.debug(it.next().toString());
        logger.debug(" End of public creds...");
        ss = new PrivateCreds(s).get();
        it = ss.iterator();
        logger.debug(" Private Credentials = ");
        while (it.hasNext())
            logger.debug(it.next().toString());
        logger.debug(" End of private creds...");
    }

    /**
     * Vault layout before encryption: a one-byte entry count, then per Password an int mode (0
     * identity, 1 certificate), the name, an int length and the password chars, then either the
     * realm name or the keystore file name plus its password as length and chars. readVault reads
     * exactly this order back.
     */
    public void genVault(javax.security.auth.Subject subject,
                         byte[] passphrase,
                         java.io.OutputStream os) {
        try {
            VaultGenerator generator = new VaultGenerator();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos);
            Set set = new PrivateCreds(subject, Password.class).get();
            // write(int) stores only the low byte of the count, and readVault reads it back with
            // read().
            oos.write(set.size());
            Iterator it = set.iterator();
            while (it.hasNext()) {
                boolean isIDWallet = true;
                Password passwd = (Password) it.next();
                VisiPrincipal p = passwd.getPrincipal();
                // The same AuthMode "0" test as gss_export_identity decides the wallet kind; a
                // principal without AuthMode fails here.
                isIDWallet = ((String) p.getAttribute("AuthMode")).
                        equalsIgnoreCase("0");
                oos.writeInt(isIDWallet ? 0 :
                        1);
                if (isIDWallet) {
                    // Identity entries take the name from the CN DN attribute, certificate entries
                    // from the CN attribute, matching where import_wallet stored each.
                    oos.writeObject(p.getDNAttribute("CN"));
                } else {
                    oos.writeObject(p.getAttribute("CN"));
                }
                char[] pwd = passwd.toCharArray();
                oos.writeInt(pwd.length);
                for (int i = 0; i < pwd.length; i++) {
                    oos.writeChar(pwd[i]);
                }
                if (isIDWallet) {
                    // add realm here
                    oos.writeObject(p.getRealmName());
                } else {
                    // write the keystore file name and its password
                    oos.writeObject((String) p.getAttribute("KSFName"));
                    char[] ksfpwd = (char[]) p.getAttribute("KSFPwd");
                    oos.writeInt(ksfpwd.length);
                    for (int i = 0; i < ksfpwd.length; i++) {
                        oos.writeChar(ksfpwd[i]);
                    }
                }
            }
            oos.flush();
            if (bos.size() == 0) {
                return;
            }
            // The serialized bytes are encrypted with the passphrase; the generator's salt must be
            // stored with the data because readVault needs it to decrypt.
            byte[] byteToWrite = generator.encrypt(passphrase, bos.toByteArray());
            bos.reset();
            // interleave the salt bytes with equal slices of the encrypted data
            byte[] saltarr = generator.getSalt();
            // Interleaving: for an 8-byte salt and 20 encrypted bytes, slices are 2 bytes, so salt
            // byte, 2 data bytes is written 8 times (24 bytes) and the remaining 20 % 8 = 4 bytes
            // follow, 28 bytes in all.
            int saltlen = byteToWrite.length / saltarr.length;
            int j = 0;
            for (int i = 0; i < saltarr.length; i++) {
                bos.write(saltarr[i]);
                bos.write(byteToWrite, j, saltlen);
                j += saltlen;
            }
            bos.write(byteToWrite, j, byteToWrite.length % saltarr.length);
            // A null output stream still performs the encryption but writes nothing.
            if (os != null) {
                os.write(bos.toByteArray());
            }
        } catch (java.security.NoSuchAlgorithmException nae) {
            // A missing cipher algorithm and write errors become BAD_PARAM, other security errors
            // INTERNAL.
            throw new BAD_PARAM("Vault generation requires JCE. Please install a JCE provider");
        } catch (java.io.IOException iex) {
            throw new BAD_PARAM("Error writing vault" + iex.getMessage());
        } catch (java.security.GeneralSecurityException ge) {
            throw new INTERNAL("Internal exception generating vault" + ge.getMessage());
        }

    }

    private Subject readVault(Subject s, java.io.InputStream is, byte[] passphrase) {

        try {
            if (is == null) {
                return null;
            }
            // the whole stream is read, however many parts it comes in
            java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
            // The stream is read to its end in 1024-byte chunks, since one read may return fewer
            // bytes than the vault holds.
            byte[] part = new byte[1024];
            for (int n = is.read(part); n != -1; n = is.read(part)) {
                whole.write(part, 0, n);
            }
            int size = whole.size();
            if (size == 0) {
                return null;
            }
            // The salt length is fixed at 8 here, so only vaults whose generator used an 8-byte
            // salt can be separated correctly.
            byte[] saltarr = new byte[8];
            int tempfactor = saltarr.length;
            // factor is the data slice length: for a 28-byte vault it is (28 - 8) / 8 = 2, and the
            // 20-byte buffer receives everything except the salt.
            int factor = ((size - tempfactor) / tempfactor);
            byte[] byteRead = whole.toByteArray();
            byte[] byteToRead = new byte[size - tempfactor];
            int j = 0;
            int i = 0;
            // separate the interleaved salt bytes from the encrypted data
            for (i = 0; i < tempfactor; i++) {
                saltarr[i] = byteRead[j++];
                System.arraycopy(byteRead, j, byteToRead, j - i - 1, factor);
                j = j + factor;
            }
            // After the loop j is 24 and i is 8, so the tail of 28 % 8 = 4 bytes lands at offset
            // 16; size % 8 equals the data length % 8 because the salt adds exactly 8.
            System.arraycopy(byteRead, j, byteToRead, j - i, size % tempfactor);
            VaultGenerator g = new VaultGenerator(saltarr, 0);
            byte[] bout = g.decrypt(passphrase, byteToRead);
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(bout);
            java.io.ObjectInputStream ois = new java.io.ObjectInputStream(bis);
            int len = 0;
            ArrayList set = new ArrayList();
            // Entries are read back in genVault's order; mode 0 rebuilds an IdentityWallet from
            // name, password and realm, any other mode a CertificateWallet from keystore file,
            // keystore password, alias name and password.
            len = ois.read();
            while ((len--) > 0) {
                int authMode = ois.readInt();
                String name = (String) ois.readObject();
                int pwdlen = ois.readInt();
                char[] pwd = new char[pwdlen];
                for (i = 0; i < pwdlen; i++) {
                    pwd[i] = ois.readChar();
                }
                if (authMode == 0) {
                    String realm = (String) ois.readObject();
                    set.add(new IdentityWallet(name, pwd, realm));
                } else {
                    String ksf = (String) ois.readObject();
                    int ksfpwdlen = ois.readInt();
                    char[] ksfpwd = new char[ksfpwdlen];
                    for (i = 0; i < ksfpwdlen; i++) {
                        ksfpwd[i] = ois.readChar();
                    }
                    set.add(new CertificateWallet(ksf, ksfpwd, name, pwd));
                }
            }
            // The wallets are added to the subject's own private credential set, and the stream is
            // closed only after the whole vault was read.
            new PrivateCreds(s).get().addAll(set);
            is.close();
            return s;
        } catch (java.security.NoSuchAlgorithmException nae) {
            // A missing algorithm or unreadable vault gives BAD_PARAM; a wrong passphrase or other
            // security error gives NO_PERMISSION.
            throw new BAD_PARAM("Vault login requires JCE. Please install a JCE provider");
        } catch (java.io.IOException iex) {
            throw new BAD_PARAM("Error reading vault " + iex.getMessage());
        } catch (ClassNotFoundException cnfe) {
            throw new BAD_PARAM("Error reading vault " + cnfe.getMessage());
        } catch (java.security.GeneralSecurityException ge) {
            throw new org.omg.CORBA.NO_PERMISSION("Error reading vault" + ge.getMessage());
        }
    }

    private void alert(String message) {
        // Always logs at level 1 with no further arguments; callers decide by _logLevel whether to
        // alert.
        _logger.log(1, null, message, null, null);
    }

    private static LoginContext getLoginContext(Configuration c, String realmName, Subject s, CallbackHandler h) throws LoginException {
        try {
            // the count changes only under the class lock, so no update is lost
            synchronized (IdentityServicesImpl.class) {
                // The class lock guards both static fields: a caller with the installed
                // configuration just joins the users, while any other waits until the count drops
                // to zero or its own configuration has been installed meanwhile.
                if (c == _currentConfig) {
                    ++_inUse;
                } else {
                    // the JAAS configuration is process wide; wait until no other configuration is in use before switching
                    while ((c != _currentConfig) && (_inUse != 0)) {
                        try {
                            IdentityServicesImpl.class.wait();
                        } catch (InterruptedException ie) {
                        }
                    }

                    // Only a caller that finds the count at zero installs its configuration
                    // process-wide and wakes the waiters; one that finds its configuration already
                    // current just joins.
                    if (_inUse++ == 0) {
                        _currentConfig = c;
                        javax.security.auth.login.Configuration.setConfiguration(c);
                        IdentityServicesImpl.class.notifyAll();
                    }
                }
            }
            // The constructor variant follows which of subject and handler are non-null, so a null
            // subject lets JAAS create one and a null handler means the modules can't prompt.
            if ((s != null) && (h != null)) {
                return new LoginContext(realmName, s, h);
            } else if (s != null) {
                return new LoginContext(realmName, s);
            } else if (h != null) {
                return new LoginContext(realmName, h);
            } else {
                return new LoginContext(realmName);
            }
        } finally {
            // wake a thread waiting to switch the configuration once it is no longer in use
            synchronized (IdentityServicesImpl.class) {
                // Runs whether or not the LoginContext was built, so a failing entry name can't
                // leave the count raised and block other configurations.
                --_inUse;
                IdentityServicesImpl.class.notifyAll();
            }
        }

    }

    /**
     * Fetches a subject's private credentials inside AccessController.doPrivileged; with no class
     * it returns the subject's own set, so adds and removes change the subject, while the
     * class-filtered form returns a separate set.
     */
    private static class PrivateCreds implements PrivilegedAction {

        Subject _s;
        Class _cls;

        PrivateCreds(Subject s) {
            _s = s;
            _cls = null;
        }

        PrivateCreds(Subject s, Class cls) {
            _s = s;
            _cls = cls;
        }

        public Object run() {
            if (_cls == null) //retrieve all private credentials
                return _s.getPrivateCredentials();
            else
                return _s.getPrivateCredentials(_cls);
        }

        Set get() {
            return (Set) AccessController.doPrivileged(this);
        }
    }

}
