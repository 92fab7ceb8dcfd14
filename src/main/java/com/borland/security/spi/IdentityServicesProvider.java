package com.borland.security.spi;

import com.borland.security.Wallet;
import com.borland.security.csiv2.GSSNTExportedName;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.GSSTokenHolder;
import org.omg.CSI.IdentityToken;

/**
 *
 * <p>Title: IdentityServicesProvider</p>
 *
 * <p>Description: A class that is responsible for logging users in and out of the ORB.</p>
 *
 */

public interface IdentityServicesProvider {
    /**
     * Takes no subject, so what is logged out depends on state kept by the implementation.
     */
    public void logout();

    /**
     * Login a caller and return an equivalent subject.
     *
     * @param caller The Subject representing the end user.
     * @param credentials A callback that will call methods defined in the Callback interface. This
     * may be null, in which case no authentication of the end user is performed.
     * Authentication of the end user is not currently supported.
     * @return A Subject representing an authenticated end user, the same as caller if
     * callback is null.
     */
    public Subject login(Subject caller, CallbackHandler credentials);

    /**
     * The strict flag is passed through unchanged; the interface itself puts no rule on how the
     * wallets are combined.
     */
    public Subject login(Subject caller, Wallet[] wals, boolean strict);

    public Subject login(Subject caller, Wallet wal);

    /**
     * Login a caller and return an equivalent subject. This basically serves the same purpose as
     * the above methods.
     *
     * @param subject The proto caller object.
     * @param returnWallet Buffer to hold the re-exported wallet's contents in binary form.
     * @param authMethod The authorization method for the caller.
     * @return A Subject representing an authenticated end user.
     *
     */
    public Subject login(Subject subject, InputStream returnWallet,
                     byte[] authMethod);

    /**
     * Return a principal object associated with the subject. Only one of this type <em>should</em>
     * exist in a Principal Set.
     *
     * @param subject The subject to get the Principal object from.
     * @param name The name of the realm the principal is authenticated to.
     * @return The Principal object associated with subject.
     */
    public Principal getPrincipal(Subject subject, String name);

    /**
     *
     * @return A Principal representing an anonymous caller or null if none exists.
     */
    public Principal getAnonymous();

    /**
     * Create a Principal, associated with the current thread, to the realm specified
     * in cred.
     *
     * @param cred Credentials.
     * @return The newly created Principal.
     */
    public Principal authenticate(Wallet cred);

    /**
     * Obtains a credential from an exported Wallet object, and uses that
     * credential to create a Principal associated with the current thread.
     *
     * @param exportedWallet An exported (opaque) Wallet which has been previously
     * encoded.
     * @return The newly created Principal.
     */
    public Principal import_wallet(Wallet exportedWallet);

    /**
     * Return the default Principal, which contains the highest priority credential.
     *
     * @return The highest priority Principal.
     */
    public Principal getDefaultRealm();

    /**
     * Import a Principal that has been expressed as a target name.
     *
     * @param iface Target name.
     * @return The multi-mechanism Principal.
     */
    public Principal import_target(String iface);

    /**
     * Counterpart of gss_export_target below.
     */
    public Principal gss_import_target(GSSNTExportedName iface);

    // export a multimech principal to a GSSNT name
    public GSSNTExportedName gss_export_target(Principal target);

    // Must be multimech principal.
    public Principal import_identity(String name);

    // import a multimech principal from a GSS identity token
    public Principal gss_import_identity(IdentityToken name);

    /**
     * Counterpart of gss_import_identity above.
     */
    public IdentityToken gss_export_identity(Principal pObj);

    /**
     * Authenticators are typed as plain Object. Objects from here and from acquire_authenticator
     * are what get_target and the gss_*_context methods take as their auth argument.
     */
    public Object get_usable_authenticator(Subject subj, Principal pObj);

    public Object acquire_authenticator(Subject subj, CallbackHandler cb, Set mechs);

    public Principal get_target(Object auth);

    public boolean canAuthenticateToTransport(Subject subj);

    public X509Certificate[] gss_export_X509Chain(Subject subj);

    public byte[] gss_init_context(Object auth);

    public Object gss_delete_context(Subject subj, Object auth, byte[] token,
                                     CallbackHandler cb);

    public void gss_complete_context(Object authen, byte[] token);

    /**
     * Failure is reported as LoginException, not as a null result.
     */
    public Principal gss_accept_context(GSSTokenHolder token) throws
            LoginException;

    /**
     * Same contract as the token form, but the caller is taken from an X509 certificate chain.
     */
    public Principal gss_accept_context(X509Certificate[] chain) throws
            LoginException;

    /**
     * Result is a plain success flag with no detail on why elements were refused.
     */
    public boolean import_authorization_elements(AuthorizationElement[] elems,
                                                 Principal target,
                                                 Principal clientPrincipal);

    public AuthorizationElement[] export_authorization_elements(
            Principal pObj);

    /**
     * Declares Exception, so callers must handle any failure, checked or not. The vault goes to os
     * and is not returned.
     */
    public void genVault(Subject subj, byte[] p12bytes, OutputStream os) throws Exception;

}
