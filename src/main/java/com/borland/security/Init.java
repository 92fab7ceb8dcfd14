/*
 * Starts the security service in two phases on the same vendor ORB. pre_init builds the service
 * provider, the Current and the SSL Context, and registers them as initial references. It also
 * adds the IOR and client interceptors and the policy factories. Later, init decodes the security
 * IOR components and installs the SSL client engine, the BiDir converter and the SSL listener.
 * init resolves "VBSharedSecurityCurrent" to reach the provider that pre_init created, so pre_init
 * must run first on that ORB. Any failure in either phase ends as INITIALIZE.
 */
package com.borland.security;

import com.borland.security.csiv2.Bidder;
import com.borland.security.csiv2.CSIV2ClientRequestInterceptor;
import com.borland.security.csiv2.CSIV2ComponentValue;
import com.borland.security.csiv2.CSIV2IORInterceptor;
import com.borland.security.csiv2.NullCompImpl;
import com.borland.security.csiv2.SSLComponentImpl;
import com.borland.security.csiv2.SSLLPConverter;
import com.borland.security.csiv2.SSLListener;
import com.borland.security.csiv2.ServerQoPConfigDefaultFactory;
import com.borland.security.csiv2.ServerQoPConfigHelper;
import com.borland.security.csiv2.TLSCompImpl;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.SecurityServiceProviderImpl;
import com.borland.security.provider.identity.IdentityServicesProviderImpl;
import com.borland.security.shared.IdentityServicesProvider;
import com.mivotro.security.CORBAsec.ClientInterceptor;
import com.mivotro.security.passwordbe.PasswordBackEnd;
import com.mivotro.security.passwordbe.PasswordBackEndActivator;
import com.mivotro.security.passwordbe.PasswordBackEndHelper;
import com.mivotro.security.trust.TrustpointsWrapper;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.ComponentValueFactory;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.TaggedComponent;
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
import org.omg.CORBA.Policy;
import org.omg.CORBA.UserException;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.SSLIOP.TAG_SSL_SEC_TRANS;

/**
 * com.borland.security.Init, the start of the security service. The host calls it as ORB
 * initializer (property org.omg.PortableInterceptor.ORBInitializerClass.com.borland.security.Init)
 * and as service loader.
 */
public class Init extends LocalObject implements ORBInitializer, ServiceLoader {

    /**
     * Context reads this same key, so the SSL key managers and the identity logged in by
     * loginCertificate come from one file.
     */
    private static final String KEYSTORE = "javax.net.ssl.keyStore";

    /**
     * Creates the security service, registers "VBSharedSecurityCurrent" and
     * "VBSharedSecurityContext", adds the trust points of vbroker.security.trustpointsRepository
     * to the SSL trust, logs in the SSL identity, adds CSIV2IORInterceptor, the legacy identity
     * client interceptor and the CSIv2 client interceptor, and registers the ServerQoPConfig value
     * factory and the factory of the security policies (SecurityPolicyFactory).
     */
    public void pre_init(ORBInitInfo info) {
        // Requires the vendor ORB, for its property manager and register_value_factory; any other
        // ORB fails this cast with ClassCastException.
        com.mivotro.vbroker.orb.ORB orb = (com.mivotro.vbroker.orb.ORB) ((ORBInitInfoExt) info).orb();
        PropertyManager props = orb.getPropertyManager();
        SecurityServiceProviderImpl provider = new SecurityServiceProviderImpl(orb);
        // Computed once and handed to TrustpointsWrapper; the started notice below is written only
        // when it is at least 5.
        int logLevel = LogUtil.StringToNumber(props.getString("vbroker.security.logLevel", "WARNING"));
        try {
            // Resolved first, so a missing logger (InvalidName) aborts start-up before anything is
            // registered.
            SimpleLogger logger = (SimpleLogger) info.resolve_initial_references("VBLogger");
            // Must be registered before the CSIV2ClientRequestInterceptor is built below, because
            // its constructor resolves this reference from the ORB.
            info.register_initial_reference("VBSharedSecurityCurrent", new Current(provider));
            // Loads the key and trust stores; on failure it throws INITIALIZE, which is not a
            // UserException and passes straight out of pre_init.
            Context ctx = new Context(props);
            info.register_initial_reference("VBSharedSecurityContext", ctx);
            // Works on the same TrustRepository object that the Context's SSLContext was
            // initialized with, after the trust store's issuers were put into it.
            new TrustpointsWrapper(ctx.getTrustManager(), props.getString("vbroker.security.trustpointsRepository"),
                                   logger, logLevel).refresh();
            // Runs after Context, so a key store that Context could not read has already stopped
            // start-up.
            loginCertificate(provider.getIdentityServicesProvider(), props);
            CSIV2IORInterceptor ior = new CSIV2IORInterceptor(info, info.codec_factory(), provider);
            // The interceptor gets the provider before it is added to the ORB.
            ior.post_init(provider);
            info.add_ior_interceptor(ior);
            info.add_client_request_interceptor(new ClientInterceptor(info, info.codec_factory(), provider));
            // Acts only when the target's AuthenticationInfo holds a mechanism with an
            // authentication context; otherwise the request is left to the ClientInterceptor added
            // above.
            info.add_client_request_interceptor(new CSIV2ClientRequestInterceptor(info, info.codec_factory(), provider));
            // Registered under the helper's repository id, so the ORB has a factory when it
            // unmarshals ServerQoPConfig values, such as those given to create_policy.
            orb.register_value_factory(ServerQoPConfigHelper.id(), new ServerQoPConfigDefaultFactory());
            SecurityPolicyFactory policies = new SecurityPolicyFactory();
            // The bounds are inclusive, so one shared factory is registered for four types:
            // 1447646096 through 1447646099, the same four cases as SecurityPolicyFactory's
            // switch. A new type must be added both here and there.
            for (int type = 1447646096; type <= 1447646099; type++)
                info.register_policy_factory(type, policies);

            // The message, with the realm names and default realm, is built only at this level.
            if (logLevel >= 5)
                logger.notice(null,
                    "Security service started: VBSharedSecurityCurrent, VBSharedSecurityContext; realms "
                    + provider.getIdentityServicesProvider().get_ASContexts().keySet() + ", default realm "
                    + provider.getIdentityServicesProvider().getDefaultRealm().getName());
        } catch (UserException e) {
            // InvalidName, DuplicateName or UnknownEncoding
            throw new INITIALIZE(e.toString());
        }
    }

    /**
     * Logs in the certificate of the first key entry of the SSL key store (javax.net.ssl.keyStore)
     * as the SSL identity.
     */
    private static void loginCertificate(IdentityServicesProvider idp, PropertyManager props) {
        // The ORB property takes precedence over the system property, with no default, so null
        // means neither is set.
        String file = props.getString(KEYSTORE, System.getProperty(KEYSTORE));
        // Without a key store there is no SSL identity; this returns silently and start-up goes
        // on.
        if (file == null || file.equals(""))
            return;
        // An unset password becomes an empty array here, whereas Context.load passes no password
        // at all in that case.
        char[] pass = props.getString(KEYSTORE + "Password", System.getProperty(KEYSTORE + "Password", "")).toCharArray();
        try {
            // This wallet is opened without an alias, only to list the entries.
            KeyStore ks = new CertificateWallet(file, pass, null, pass).getKeyStore();
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = (String) e.nextElement();
                // Trusted-certificate entries are skipped. The first key entry in the store's
                // enumeration order wins. If there is none, nothing is logged in and no error is
                // raised.
                if (ks.isKeyEntry(alias)) {
                    idp.login(new CertificateWallet(file, pass, alias, pass));
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            // Both read failures are turned into INITIALIZE naming the file, so pre_init stops.
            throw new INITIALIZE("Cannot read the key store " + file + ": " + e);
        } catch (IOException e) {
            throw new INITIALIZE("Cannot read the key store " + file + ": " + e);
        }
    }

    /**
     * No work is needed here: everything is set up in pre_init and, for the transport, in init.
     */
    public void post_init(ORBInitInfo info) {
    }

    /**
     * Registers the SSL transport: the decoders of the SSL (20), CSIv2 mech list (33), null (34)
     * and TLS (36) components, the client engine "ssl" (Bidder), the BiDir converter and the SSL
     * listener factory (listener type "SSL"). With vbroker.security.passwordBackEnd set, serves
     * the password back end and gives it to the default realm.
     */
    public void init(ORB orb) {
        // Final, so that the component and listener factories below can capture the ORB and the
        // registry.
        final com.mivotro.vbroker.orb.ORB vb = (com.mivotro.vbroker.orb.ORB) orb;
        final EntityRegistry registry = vb.getEntityRegistry();
        // The ORB calls each factory while decoding an IOR, creating a new value for every tagged
        // component with that tag.
        registry.registerComponentFactory(TAG_SSL_SEC_TRANS.value, new ComponentValueFactory() {
                public ComponentValue create(TaggedComponent tc) {
                    return new SSLComponentImpl(vb, registry, tc);
                }
            });
        registry.registerComponentFactory(TAG_CSI_SEC_MECH_LIST.value, new ComponentValueFactory() {
                public ComponentValue create(TaggedComponent tc) {
                    return new CSIV2ComponentValue(vb, registry, tc);
                }
            });
        registry.registerComponentFactory(TAG_NULL_TAG.value, new ComponentValueFactory() {
                public ComponentValue create(TaggedComponent tc) {
                    // The null component carries no data, so the tagged component is not read.
                    return new NullCompImpl();
                }
            });
        registry.registerComponentFactory(TAG_TLS_SEC_TRANS.value, new ComponentValueFactory() {
                public ComponentValue create(TaggedComponent tc) {
                    return new TLSCompImpl(vb, registry, tc);
                }
            });
        try {
            // Needs the reference registered by pre_init; without it, InvalidName is raised and
            // turned into INITIALIZE below.
            Current current = (Current) vb.resolve_initial_references("VBSharedSecurityCurrent");
            int logLevel = LogUtil.StringToNumber(vb.getPropertyManager().getString("vbroker.security.logLevel", "WARNING"));
            SimpleLogger logger = (SimpleLogger) vb.resolve_initial_references("VBLogger");
            // The Bidder gets the provider from the Current, which is the same provider pre_init
            // created.
            vb.protocolManager().addCE("ssl", new Bidder(vb, vb.protocolManager(), current.getProvider()));
            vb.listenpointTable().registerConverter("ssl", new SSLLPConverter(vb, logLevel, logger));
            // The back end is built and given to the default realm only when this property is
            // present. The cast requires the provider's IdentityServicesProviderImpl.
            if (vb.getPropertyManager().getString("vbroker.security.passwordBackEnd") != null)
                ((IdentityServicesProviderImpl) current.getProvider().getIdentityServicesProvider())
                    .setPBE(passwordBackEnd(vb, logLevel, logger));
        } catch (UserException e) {
            // Covers InvalidName from the lookups and the POA errors thrown by passwordBackEnd,
            // such as an existing "PasswordBackEnd" POA.
            throw new INITIALIZE(e.toString());
        }
        // Registered after the try block; each "SSL" listen point gets its own SSLListener, and
        // listenOptions is not passed on.
        vb.protocolManager().addListener("SSL", new ListenerFactory() {
                public Listener create(ServerConnectionManager scm, String listenAddress, String listenOptions) {
                    return new SSLListener(vb, scm, listenAddress);
                }
            });
    }

    /**
     * The reference of the password back end, served by PasswordBackEndActivator on the POA
     * "PasswordBackEnd" (RETAIN, USE_SERVANT_MANAGER, USER_ID) under the RootPOA.
     */
    private static PasswordBackEnd passwordBackEnd(com.mivotro.vbroker.orb.ORB orb, int logLevel, SimpleLogger logger)
            throws UserException {
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // With a null manager the POA gets a new POAManager of its own, which starts in the
        // holding state.
        POA poa = root.create_POA("PasswordBackEnd", null, new Policy[] {
                root.create_servant_retention_policy(ServantRetentionPolicyValue.RETAIN),
                root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER),
                root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID)});
        // Under RETAIN, the activator is asked for the servant on the first request to an object
        // id, and the servant is then kept in the active object map.
        poa.set_servant_manager(new PasswordBackEndActivator(orb, orb.getPropertyManager(), logLevel, logger));
        // Without this activation, requests to the back end would be held and never dispatched.
        poa.the_POAManager().activate();
        // USER_ID allows this fixed id, so the reference is the same on every start; creating it
        // does not activate a servant.
        return PasswordBackEndHelper.narrow(poa.create_reference_with_id("PasswordBackEnd".getBytes(), PasswordBackEndHelper.id()));
    }

    /**
     * No work is needed once the ORB has finished initializing.
     */
    public void init_complete(ORB orb) {
    }

    /**
     * Nothing is torn down here; the POA and the listeners are left to the ORB's own shutdown.
     */
    public void shutdown(ORB orb) {
    }
}
