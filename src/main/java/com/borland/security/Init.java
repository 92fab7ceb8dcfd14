package com.borland.security;

import com.borland.security.csiv2.CSIV2IORInterceptor;
import com.borland.security.csiv2.SSLListener;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.SecurityServiceProviderImpl;
import com.borland.security.shared.IdentityServicesProvider;
import com.mivotro.security.CORBAsec.ClientInterceptor;
import com.mivotro.vbroker.Logging.LogUtil;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ORBInitInfoExt;
import com.mivotro.vbroker.ProtocolEngine.Listener;
import com.mivotro.vbroker.ProtocolEngine.ListenerFactory;
import com.mivotro.vbroker.ProtocolEngine.ServerConnectionManager;
import com.mivotro.vbroker.interceptor.ServiceLoader;
import com.mivotro.vbroker.properties.PropertyManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

/**
 * com.borland.security.Init, the start of the security service. The host calls it as ORB
 * initializer (property org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init)
 * and as service loader.
 */
public class Init extends LocalObject implements ORBInitializer, ServiceLoader {

    private static final String KEYSTORE = "javax.net.ssl.keyStore";

    /**
     * Creates the security service, registers "VBSharedSecurityCurrent" and
     * "VBSharedSecurityContext", logs in the SSL identity, adds CSIV2IORInterceptor and the legacy
     * identity client interceptor.
     */
    public void pre_init(ORBInitInfo info) {
        com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB) ((ORBInitInfoExt) info).orb();
        PropertyManager props = orb.getPropertyManager();
        SecurityServiceProviderImpl provider = new SecurityServiceProviderImpl(orb);
        try {
            info.register_initial_reference("VBSharedSecurityCurrent", new Current(provider));
            info.register_initial_reference("VBSharedSecurityContext", new Context(props));
            loginCertificate(provider.getIdentityServicesProvider(), props);
            CSIV2IORInterceptor ior = new CSIV2IORInterceptor(info, info.codec_factory(), provider);
            ior.post_init(provider);
            info.add_ior_interceptor(ior);
            info.add_client_request_interceptor(new ClientInterceptor(info, info.codec_factory(), provider));

            if (LogUtil.StringToNumber(props.getString("vbroker.security.logLevel", "WARNING")) >= 5)
                ((SimpleLogger) info.resolve_initial_references("VBLogger")).notice(null,
                    "Security service started: VBSharedSecurityCurrent, VBSharedSecurityContext; realms "
                    + provider.getIdentityServicesProvider().get_ASContexts().keySet() + ", default realm "
                    + provider.getIdentityServicesProvider().getDefaultRealm().getName());
        } catch (InvalidName | DuplicateName | UnknownEncoding e) {
            throw new INITIALIZE(e.toString());
        }
    }

    /**
     * Logs in the certificate of the first key entry of the SSL key store (javax.net.ssl.keyStore)
     * as the SSL identity.
     */
    private static void loginCertificate(IdentityServicesProvider idp, PropertyManager props) {
        String file = props.getString(KEYSTORE, System.getProperty(KEYSTORE));
        if (file == null || file.equals(""))
            return;
        char[] pass = props.getString(KEYSTORE + "Password", System.getProperty(KEYSTORE + "Password", "")).toCharArray();
        try {
            KeyStore ks = new CertificateWallet(file, pass, null, pass).getKeyStore();
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = (String) e.nextElement();
                if (ks.isKeyEntry(alias)) {
                    idp.login(new CertificateWallet(file, pass, alias, pass));
                    return;
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            throw new INITIALIZE("Cannot read the key store " + file + ": " + e);
        }
    }

    public void post_init(ORBInitInfo info) {
    }

    /**
     * Registers the SSL listener factory (listener type "SSL").
     */
    public void init(ORB orb) {
        final com.mivotro.vbroker.orb.ORB vb = (com.mivotro.vbroker.orb.ORB) orb;
        vb.protocolManager().addListener("SSL", new ListenerFactory() {
                public Listener create(ServerConnectionManager scm, String listenAddress, String listenOptions) {
                    return new SSLListener(vb, scm, listenAddress);
                }
            });
    }

    public void init_complete(ORB orb) {
    }

    public void shutdown(ORB orb) {
    }
}
