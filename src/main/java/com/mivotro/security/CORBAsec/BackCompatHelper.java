/*
 * Rebuilds JAAS Subjects for an incoming request from two security service contexts: a
 * client-authentication context carrying a username and password, and the FORWARDED_IDENTITY
 * context naming a delegated caller. Each context holds a CDR encapsulation of a Firewall
 * IdentityList, and the tag of its first entry picks how that entry's nested encapsulation is
 * decoded. The peer path checks the password through the identity provider. The caller path
 * imports the identity without a password, unless the flag set in the constructor asks for
 * authentication first. A request that lacks the context yields null instead of an exception.
 */
package com.mivotro.security.CORBAsec;

import com.borland.security.Wallet;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.shared.IdentityServicesProvider;
import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.orb.ORB;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.Subject;

import org.omg.CORBA.BAD_PARAM;
import org.omg.Firewall.IdentityListHelper;
import org.omg.IOP.FORWARDED_IDENTITY;
import org.omg.IOP.ServiceContext;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.SSLIOP.SSL_CertHelper;

public class BackCompatHelper {

    private IdentityServicesProvider _provider;
    private int _logLevel;
    private SimpleLogger _logger;
    private ORB _orb;
    /**
     * Set once by the constructor from vbroker.security.authenticateDelegatedUPIdentity. It stays
     * false when the property is absent or the property manager lookup fails.
     */
    private boolean _authenticateDelegatedIdent = false;

    public BackCompatHelper(ORB orb, IdentityServicesProvider provider,
                            int logLevel, SimpleLogger logger) {
        _orb = orb;
        _provider = provider;
        _logLevel = logLevel;
        _logger = logger;
        try {
            PropertyManager manager = (PropertyManager) orb.resolve_initial_references("VBPropertyManager");
            _authenticateDelegatedIdent = manager.getBoolean("vbroker.security.authenticateDelegatedUPIdentity", false);
        } catch (Exception e) {
            _authenticateDelegatedIdent = false;
        }
    }

    /**
     * Under the interceptor rules, get_request_service_context raises BAD_PARAM when the request
     * lacks the context, and that becomes null here. A context whose first identity is not tag 2
     * also yields null.
     */
    public Subject getBackCompatPeer(ServerRequestInfo ri) {
        try {
            // client authentication service context (0xDEADBEEF)
            ServiceContext sc = ri.get_request_service_context(-559038737);
            return serviceContext2AuthenticatedPrincipal(sc);
        } catch (BAD_PARAM bp) {
            // no service context - leave peer to be unauthenticated
            return null;
        }
    }

    public Subject getBackCompatCaller(ServerRequestInfo ri) {
        try {
            ServiceContext sc = ri.get_request_service_context(FORWARDED_IDENTITY.value);
            // only username/password identities are authenticated; certificates are imported
            Subject s = _authenticateDelegatedIdent ? serviceContext2AuthenticatedPrincipal(sc) : null;
            // Falls back to importing the identity when authentication is off or produced no
            // Subject, as happens for a certificate identity.
            return s != null ? s : serviceContext2Principal(sc);
        } catch (BAD_PARAM bp) {
            // no service context - leave caller to be unauthenticated
            return null;
        }
    }

    /**
     * Reads the context as an outer encapsulation holding an IdentityList, with an inner
     * encapsulation in the data of the first entry. Any later entries are ignored.
     */
    private Subject serviceContext2Principal(ServiceContext serviceContext) {
        InputStream cdrInputStream = null;
        Subject subject = null;

        // unmarshall the IdentityList to get the tag
        cdrInputStream = _orb.create_cdr_input_stream(serviceContext.context_data);

        // The first octet of each encapsulation is its byte-order flag. It is read before
        // byteOrder so that the remaining reads follow the sender's order.
        boolean byteOrder = cdrInputStream.read_boolean();
        cdrInputStream.byteOrder(byteOrder);
        org.omg.Firewall.Identity[] identityList = IdentityListHelper.read(cdrInputStream);
        // The outer stream is released here because the variable is reused and the finally below
        // only covers the inner stream.
        cdrInputStream.destroy();
        cdrInputStream = null;
        // unmarshall the tagged data to get the IDENT based on the tag
        cdrInputStream = _orb.create_cdr_input_stream(identityList[0].data);

        byteOrder = cdrInputStream.read_boolean();
        cdrInputStream.byteOrder(byteOrder);
        try {
            Wallet wallet = null;
            // tag 2: username/password identity
            if (identityList[0].tag == 2) {
                UPident upIdent = UPidentHelper.read(cdrInputStream);
                // The wallet carries the name, the default realm and the forwarded groups but no
                // password, so the identity is imported without one.
                wallet = new IdentityWallet(new String(upIdent.username),
                        _provider.getDefaultRealm().getName(),
                        upIdent.primaryGroups);
            } else { // SSL_Tag (PKIO)
                // Every tag other than 2 is read as a chain of encoded certificates, including the
                // tag 0 that ClientInterceptor.getCallerCreds writes.
                PKident pubKeyIdent = new PKident();
                pubKeyIdent.certChain = SSL_CertHelper.read(cdrInputStream);
                // we don't have the private key
                pubKeyIdent.privateKey = new byte[0];

                X509Certificate[] certsX509 = new X509Certificate[pubKeyIdent.certChain.length];
                // A certificate that fails to parse is swallowed and leaves wallet null, so the
                // method returns null.
                try {
                    CertificateFactory factory = CertificateFactory.getInstance("X509");
                    for (int i = 0; i < certsX509.length; i++) {
                        certsX509[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pubKeyIdent.certChain[i]));
                    }
                    wallet = new CertificateWallet(certsX509);
                } catch (CertificateException e) {
                }
            }
            if (wallet != null) {
                try {
                    // Any exception from importIdentity becomes a null Subject.
                    subject = _provider.importIdentity(wallet);
                } catch (Exception e) {
                    subject = null;
                }
            }
        } finally {
            if (cdrInputStream != null) {
                cdrInputStream.destroy();
                cdrInputStream = null;
            }
        }
        return subject;
    }

    /**
     * Unlike serviceContext2Principal, this path reads the password and checks it through the
     * provider's authenticate. Any tag other than 2 returns null without calling the provider.
     */
    private Subject serviceContext2AuthenticatedPrincipal(ServiceContext serviceContext) {
        InputStream cdrInputStream = null;
        Subject subject = null;

        // unmarshall the IdentityList to get the tag
        cdrInputStream = _orb.create_cdr_input_stream(serviceContext.context_data);

        boolean byteOrder = cdrInputStream.read_boolean();
        cdrInputStream.byteOrder(byteOrder);
        org.omg.Firewall.Identity[] identityList = IdentityListHelper.read(cdrInputStream);
        cdrInputStream.destroy();
        cdrInputStream = null;
        // unmarshall the tagged data to get the IDENT based on the tag
        cdrInputStream = _orb.create_cdr_input_stream(identityList[0].data);

        byteOrder = cdrInputStream.read_boolean();
        cdrInputStream.byteOrder(byteOrder);
        // only the username/password identity (tag 2) is authenticated here
        if (identityList[0].tag == 2) {
            UPident upIdent = UPidentHelper.read(cdrInputStream);
            IdentityWallet wallet = new IdentityWallet(new String(upIdent.username), upIdent.password, _provider.getDefaultRealm().getName());
            // authenticate the caller
            subject = _provider.authenticate(wallet);
        }
        cdrInputStream.destroy();
        cdrInputStream = null;
        return subject;
    }
}
