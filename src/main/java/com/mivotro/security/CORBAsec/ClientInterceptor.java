/*
 * Client request interceptor that attaches up to two security service contexts to outgoing
 * requests. One is a client-authentication context carrying the logged-in user's username and
 * password. The other is a FORWARDED_IDENTITY context describing the caller Subject taken from the
 * shared security current. send_request first checks a policy on the target, then builds each
 * context as a CDR encapsulation of an IdentityList and adds it to the request. When secure
 * transport is required, the password context is sent only to targets that have an SSL peer
 * session. The reply-side interception points do nothing.
 */
package com.mivotro.security.CORBAsec;

import com.borland.security.Context;
import com.borland.security.core.AuthenticationContext;
import com.borland.security.csiv2.AuthenticationInfo;
import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.provider.X509CertificateAdapter;
import com.borland.security.provider.X509Principal;
import com.borland.security.shared.IdentityServicesProvider;
import com.borland.security.shared.SecurityServiceProvider;
import com.borland.security.spi.IdentityAdapter;
import com.borland.security.spi.Privileges;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.security.auth.Subject;

import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.Firewall.IdentityListHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.FORWARDED_IDENTITY;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.SSLIOP.SSL_CertHelper;

public class ClientInterceptor extends LocalObject implements ClientRequestInterceptor {

    private ORB _orb;
    private SimpleLogger _logger;
    private int _logLevel;
    private com.borland.security.shared.Current _current;
    private Context _context;
    private IdentityServicesProvider _idProvider;
    private boolean _secureTransport;
    private Codec _codec12;

    public ClientInterceptor(ORBInitInfo info,
                             CodecFactory codecFactory,
                             SecurityServiceProvider securityProvider)
            throws UnknownEncoding {

        _orb = (ORB) ((ORBInitInfoExt) info).orb();
        // All lookups share one try, so an InvalidName from any of them leaves that field and
        // every later one unset. In that case the log level stays 0 and _secureTransport stays
        // false, not the property default of true.
        try {
            _logger = (SimpleLogger) _orb.resolve_initial_references("VBLogger");
            PropertyManager manager = (PropertyManager) _orb.resolve_initial_references("VBPropertyManager");
            String logLevel = manager.getString("vbroker.security.logLevel", "WARNING");
            _logLevel = LogUtil.StringToNumber(logLevel);
            _current = (com.borland.security.shared.Current) _orb.resolve_initial_references("VBSharedSecurityCurrent");
            _context = (Context) _orb.resolve_initial_references("VBSharedSecurityContext");
            _secureTransport = manager.getBoolean("vbroker.security.secureTransport", true);
        } catch (InvalidName e) {
        }
        // Codec for CDR encapsulations at GIOP version 1.2.
        _codec12 = codecFactory.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        _idProvider = securityProvider.getIdentityServicesProvider();
    }

    // ClientInterceptor

    public void send_request(ClientRequestInfo info) throws ForwardRequest {
        try {
            // Contexts are added only when the target's policy of this type exists and is an
            // AuthenticationInfo without auth info. A null policy or an INV_POLICY ends the call
            // without adding anything.
            org.omg.CORBA.Policy unauth = info.target()._get_policy(1447646100);
            if (unauth == null)
                return;
            AuthenticationInfo authInfo = (AuthenticationInfo) unauth;
            if (authInfo.getAuthInfo() != null)
                return;
        } catch (INV_POLICY policy) {
            return;
        }
        // Without the secure transport requirement, the password context is sent on every request
        // that gets this far.
        boolean includeIdentity = true;
        ServiceContext identityCredential = null;
        ServiceContext principalContext = null;

        if (_secureTransport == true) {
            includeIdentity = isSSL(info.effective_target());
        }

        // get current user.
        Object authContext =
                _idProvider.get_usable_authenticator(_idProvider.getDefaultRealm());
        Subject caller = ((com.borland.security.Current) _current).getCallerSubject();
        if ((authContext == null) && (caller == null))
            return;

        // The two contexts are built independently: the password context needs includeIdentity,
        // while the forwarded one needs only a caller Subject.
        if (includeIdentity == true)
            identityCredential = getAuthnCreds(authContext);

        if (caller != null)
            principalContext = getCallerCreds(caller);

        // replace is true, so a context with the same id already on the request is overwritten
        // instead of raising BAD_INV_ORDER.
        if (identityCredential != null)
            info.add_request_service_context(identityCredential, true);

        if (principalContext != null)
            info.add_request_service_context(principalContext, true);

    }

    public void send_poll(ClientRequestInfo clientRequestInfo) {
    }

    public void receive_reply(ClientRequestInfo ri) {
    }

    public void receive_exception(ClientRequestInfo ri) throws ForwardRequest {

    }

    public void receive_other(ClientRequestInfo ri) throws ForwardRequest {
    }


    public String name() {
        return "BackCompat Security Client Interceptor";
    }

    public void destroy() {
    }

    /**
     * Reads the Subject's private credentials inside doPrivileged, so permission checks stop at
     * this frame instead of covering the calling code. A null class returns every private
     * credential.
     */
    private Set getPrivateCredentials(final Subject subject, final Class clazz) {
        return (Set) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                if (clazz != null) {
                    return subject.getPrivateCredentials(clazz);
                } else {
                    return subject.getPrivateCredentials();
                }
            }
        });
    }

    /**
     * Builds the context that BackCompatHelper.serviceContext2AuthenticatedPrincipal reads: a tag
     * 2 UPident with name and password and no groups, inside a one-entry IdentityList. Returns
     * null for Boolean.FALSE, for a mechanism other than GSSUP, for a Subject with no
     * PasswordCredential, or on any exception.
     */
    private ServiceContext getAuthnCreds(Object authContext) {
        try {
            // set the identity context
            if (authContext == Boolean.FALSE) {
                return null;
            } else {
                ServiceContext sc = new ServiceContext();
                // client authentication service context (0xDEADBEEF)
                sc.context_id = -559038737;

                // marshal the IDL info into the context data.
                OutputStream cdrStream = _orb.create_cdr_output_stream();

                // The encapsulation begins with the byte-order flag, which the server side reads
                // with read_boolean before calling byteOrder.
                cdrStream.write_boolean(false); // byte order flag

                com.borland.security.core.AuthenticationContext this_authContext = (com.borland.security.core.AuthenticationContext) authContext;
                Object authenticator = this_authContext.getAuthenticationMechanism();
                if (!(authenticator instanceof GSSUPAuthenticationMechanism)) {
                    return null;
                }
                Set passes = getPrivateCredentials(this_authContext.getSubject(), PasswordCredential.class);
                if (!passes.iterator().hasNext()) {
                    return null;
                }
                // When several credentials exist, only the first one the set's iterator yields is
                // used.
                PasswordCredential pass = (PasswordCredential) passes.iterator().next();
                char[] username = pass.username().toCharArray();
                char[] password = pass.toCharArray();

                UPident upIdent = new UPident(username, password, null);
                UPidentHelper.write(cdrStream, upIdent);

                org.omg.Firewall.Identity[] identityList = new org.omg.Firewall.Identity[1];
                // tag 2: username/password identity
                identityList[0] = new org.omg.Firewall.Identity((short) 2, cdrStream.toByteArray());

                // A second stream holds the outer encapsulation, because the inner bytes must be
                // complete before they go into the Identity entry.
                OutputStream cdrStream2 = _orb.create_cdr_output_stream();
                cdrStream2.write_boolean(false); // byte order flag

                IdentityListHelper.write(cdrStream2, identityList);
                sc.context_data = cdrStream2.toByteArray();

                cdrStream.destroy();
                cdrStream = null;

                cdrStream2.destroy();
                cdrStream2 = null;
                return sc;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the FORWARDED_IDENTITY context from the adapter that authenticated the caller. An
     * X509 adapter yields a tag 0 certificate chain, and a GSSUP adapter yields a tag 2 name with
     * groups and an empty password. Any other adapter, or a certificate encoding failure, yields
     * null. The finally releases the stream on every path.
     */
    private ServiceContext getCallerCreds(Subject caller) {
        OutputStream cdrStream = null;
        ServiceContext sc = null;
        try {
            sc = new ServiceContext();
            sc.context_id = FORWARDED_IDENTITY.value;

            com.borland.security.core.AuthenticationContext authnCtx = com.borland.security.core.AuthenticationContext.get(caller);
            IdentityAdapter adapterInUse = authnCtx.getAdapter();

            cdrStream = _orb.create_cdr_output_stream();
            cdrStream.write_boolean(false); // byte order flag

            try {
                if (adapterInUse instanceof X509CertificateAdapter) {
                    X509Principal pki = (X509Principal) adapterInUse.getPrincipal(caller);
                    X509Certificate[] certs = pki.chain();
                    // getEncoded returns each certificate in DER form, which the server side
                    // parses with an X.509 CertificateFactory.
                    byte[][] certData = new byte[certs.length][];
                    for (int i = 0; i < certs.length; i++) {
                        certData[i] = certs[i].getEncoded();
                    }
                    // The private key field is sent empty, so only the public chain is forwarded.
                    PKident pkIdent = new PKident(certData, new byte[0]);
                    SSL_CertHelper.write(cdrStream, pkIdent.certChain);

                    org.omg.Firewall.Identity[] identityList = new org.omg.Firewall.Identity[1];
                    // tag 0: public key identity
                    identityList[0] = new org.omg.Firewall.Identity((short) 0, cdrStream.toByteArray());

                    // offset(0) rewinds the stream so it can be reused for the outer
                    // encapsulation, which wraps the one-entry list holding the inner bytes.
                    // Because of the rewind, the flag must be written again.
                    cdrStream.offset(0);
                    cdrStream.write_boolean(false); // byte order flag

                    IdentityListHelper.write(cdrStream, identityList);
                    sc.context_data = cdrStream.toByteArray();

                    cdrStream.destroy();
                    cdrStream = null;
                } else if (adapterInUse instanceof GSSUPAuthenticationMechanism) {
                    UserPrincipal upi = (UserPrincipal) adapterInUse.getPrincipal(caller);
                    String[] primaryGroups = null;
                    // a caller asserted without privilege attributes has no Privileges, so no groups
                    Privileges privileges = adapterInUse.getPrivileges(caller);
                    // The group attribute may be a Set, a single String or absent. A Set of
                    // "admin" and "ops" gives a two-element array, "admin" alone gives one
                    // element, and a missing attribute gives an empty array.
                    Object groupObj = privileges == null ? null : privileges.getAttributes().get("group");
                    if (groupObj instanceof Set) {
                        primaryGroups = (String[]) ((Set) groupObj).toArray(new String[((Set) groupObj).size()]);
                    } else if (groupObj instanceof String) {
                        primaryGroups = new String[1];
                        primaryGroups[0] = (String) groupObj;
                    } else {
                        primaryGroups = new String[0];
                    }
                    // The password is empty. BackCompatHelper imports this name with its groups,
                    // or, when authenticateDelegatedUPIdentity is set, tries to authenticate it
                    // first and falls back to import on a null result.
                    UPident upIdent = new UPident(upi.getUserName().toCharArray(), new char[0], primaryGroups);
                    UPidentHelper.write(cdrStream, upIdent);

                    org.omg.Firewall.Identity[] identityList = new org.omg.Firewall.Identity[1];
                    // tag 2: username/password identity
                    identityList[0] = new org.omg.Firewall.Identity((short) 2, cdrStream.toByteArray());

                    cdrStream.offset(0);
                    cdrStream.write_boolean(false); // byte order flag

                    IdentityListHelper.write(cdrStream, identityList);
                    sc.context_data = cdrStream.toByteArray();
                } else {
                    sc = null;
                }
            } catch (CertificateEncodingException certEncex) {
                sc = null;
            }
        } finally {
            if (cdrStream != null) {
                cdrStream.destroy();
                cdrStream = null;
            }
        }
        return sc;
    }

    /**
     * An SSL peer session for the target in the shared context marks a secure connection. Any
     * exception counts as insecure, which withholds the password context.
     */
    private boolean isSSL(org.omg.CORBA.Object obj) {
        try {
            return _context.getPeerSession(obj) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
