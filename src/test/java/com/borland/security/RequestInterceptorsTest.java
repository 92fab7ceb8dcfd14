/*
 * Drives the security interceptors that InitTest.start installs by calling their client and server
 * hooks directly on request info objects built by hand, without a real connection. start fills the
 * shared ORB, current, provider, codec and GSSUP mechanism once, and logs the client in to corp.
 * gssupToken, establish and sas build the EstablishContext tokens the tests send and decode the
 * SAS replies the server adds. Server-side cases call receive_request_service_contexts, then
 * usually receive_request, then send_reply or send_exception, and read the caller from current in
 * between. The send helpers run every client interceptor of an ORB to collect the contexts a
 * request would carry, and two tests start extra ORBs from Fixtures to act as the other side.
 */
package com.borland.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.security.core.AuthenticationContext;
import com.borland.security.csiv2.ASMechValue;
import com.borland.security.csiv2.AccessPolicyManager;
import com.borland.security.csiv2.AuthenticationInfo;
import com.borland.security.csiv2.CSIV2IORInterceptor;
import com.borland.security.csiv2.CSIV2MessageToken;
import com.borland.security.csiv2.ObjectAccessPolicy;
import com.borland.security.csiv2.ServerQoPConfig;
import com.borland.security.csiv2.ServerQoPConfigHelper;
import com.borland.security.provider.CertificateWallet;
import com.borland.security.provider.GSSUPAuthenticationMechanism;
import com.borland.security.provider.GSSUPTarget;
import com.borland.security.provider.IdentityWallet;
import com.borland.security.provider.PasswordCredential;
import com.borland.security.provider.UserPrincipal;
import com.borland.security.shared.IdentityServicesProvider;
import com.mivotro.security.CORBAsec.BackCompatHelper;
import com.mivotro.vbroker.IIOP.ProfileImpl;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.IORValue;
import com.mivotro.vbroker.IOP.ProfileValue;
import com.mivotro.vbroker.Logging.SimpleLogger;
import com.mivotro.vbroker.PortableInterceptor.ClientRequestInfoImpl;
import com.mivotro.vbroker.PortableInterceptor.IORInfoImpl;
import com.mivotro.vbroker.PortableInterceptor.ServerRequestInfoImpl;
import com.mivotro.vbroker.PortableServerExt.ServerEnginePolicy;
import com.mivotro.vbroker.ProtocolEngine.ServerEngine;
import com.mivotro.vbroker.IIOP.ProfileBodyValue;
import com.borland.security.csiv2.Bidder;
import com.mivotro.vbroker.ProtocolEngine.ClientEngineBidPortfolio;
import com.mivotro.vbroker.orb.DelegateImpl;
import com.mivotro.vbroker.orb.ORB;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.security.auth.Subject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.Any;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CSI.AuthorizationElement;
import org.omg.CSI.EstablishContext;
import org.omg.CSI.IdentityToken;
import org.omg.CSI.MTCompleteEstablishContext;
import org.omg.CSI.MTContextError;
import org.omg.CSI.SASContextBody;
import org.omg.CSI.SASContextBodyHelper;
import org.omg.IOP.Codec;
import org.omg.IOP.ServiceContext;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.Servant;

/** CSIv2 and the legacy identity contexts on requests, through the interceptors the start adds. */
class RequestInterceptorsTest {

    static ORB orb;
    static Current current;
    static IdentityServicesProvider idp;
    static Codec codec;
    /**
     * Mechanism of the authenticator that the corp login makes usable. gssupToken builds tokens
     * with it, and tests use it to export asserted identities and to read privilege attributes.
     */
    static GSSUPAuthenticationMechanism mech;
    /**
     * Interceptor for the "/poa" adapter, whose only policy is the engine policy and which has no
     * server QoP policy.
     */
    static ServerRequestInterceptor server;
    /**
     * Engine policy proxy, reused in the "/secured" adapter's policy list.
     */
    static Policy engines;

    @BeforeAll
    static void start() throws Exception {
        // Must run first, since orb, current and idp are copied from it. The login must also come
        // before the mechanism lookup, which asks for the authenticator usable with corp.
        InitTest.start();
        orb = InitTest.orb;
        current = InitTest.current;
        idp = InitTest.idp;
        codec = Fixtures.codec(orb);

        // the client logs in to the realm corp, and has its GSSUP mechanism
        idp.login(new IdentityWallet("alice", "secret".toCharArray(), "corp"));
        // Takes corp's AS context, imports it as a GSS target, gets the authenticator usable for
        // it and unwraps its mechanism. Any cast fails with ClassCastException if the objects are
        // of other types.
        mech = (GSSUPAuthenticationMechanism) ((AuthenticationContext) idp.get_usable_authenticator(
            idp.gss_import_target((ASMechValue) idp.get_ASContexts().get("corp")))).getAuthenticationMechanism();

        // the server interceptor, as the start's IOR interceptor installs it for a POA
        ServerEngine engine = new ServerEngine("iiop_tp", "127.0.0.1", null);
        // An engine named iiop_tp with a port 0 profile is registered with the protocol manager,
        // so the ORB knows the engine the policy below names.
        engine.profile(new ProfileImpl(orb, "127.0.0.1", 0, new ComponentValue[0]));
        orb.protocolManager().addServerEngine(engine);
        // The proxy answers value() with the single engine name iiop_tp and answers every other
        // method, policy_type among them, with the same integer.
        engines = (Policy) Proxy.newProxyInstance(RequestInterceptorsTest.class.getClassLoader(),
            new Class[] {ServerEnginePolicy.class},
            (p, m, a) -> m.getName().equals("value") ? new String[] {"iiop_tp"} : Integer.valueOf(1447645954));
        // The adapter's IOR starts with no profiles. establish_components on the first IOR
        // interceptor registers the server request interceptor taken out two lines below.
        IORInfoImpl poa = new IORInfoImpl("/poa", new Policy[] {engines}, new IORValue(new ProfileValue[0]));
        ((CSIV2IORInterceptor) orb.iorInterceptors().get(0)).establish_components(poa);
        server = (ServerRequestInterceptor) poa.server_request_interceptors().get(0);
    }

    /**
     * The subject holds only a password credential for the corp target. With "wrong" as the
     * password, the tests expect the server to refuse it, not this call.
     */
    static byte[] gssupToken(String user, String password) throws Exception {
        Subject s = new Subject();
        s.getPrivateCredentials().add(new PasswordCredential(user, password.toCharArray(), new GSSUPTarget("corp")));
        return mech.createInitContext(s);
    }

    /**
     * Client context id 7, no authorization elements, and the given identity and authentication
     * tokens, encoded with the shared codec.
     */
    static ServiceContext establish(byte[] authToken, IdentityToken identity) {
        return new CSIV2MessageToken(new EstablishContext(7, new AuthorizationElement[0], identity, authToken))
            .getServiceContext(orb, codec);
    }

    static SASContextBody sas(ServiceContext sc) throws Exception {
        // Fails the test unless the reply context id is 15, then decodes the data as a
        // SASContextBody union. Callers check its discriminator.
        assertEquals(15, sc.context_id);
        return SASContextBodyHelper.extract(codec.decode_value(sc.context_data, SASContextBodyHelper.type()));
    }

    static IdentityToken absent() {
        IdentityToken t = new IdentityToken();
        // Selecting the absent branch asserts no identity, so the authenticated user becomes the
        // caller.
        t.absent(true);
        return t;
    }

    static UserPrincipal user(String name) {
        // Expected principals are built this way. The Set.of asserts compare them by equals with
        // those the server puts in caller subjects.
        return new UserPrincipal(name, new GSSUPTarget("corp"));
    }

    @Test
    void establishContextMakesTheAuthenticatedOrAssertedUserTheCaller() throws Exception {
        // The password is valid and no identity is asserted, so alice is the caller, but only
        // between receive_request and send_reply.
        ServerRequestInfoImpl request = new ServerRequestInfoImpl(establish(gssupToken("alice", "secret"), absent()));
        server.receive_request_service_contexts(request);
        server.receive_request(request);
        assertEquals(Set.of(user("alice")), current.getCallerSubject().getPrincipals());
        server.send_reply(request);
        assertNull(current.getCallerSubject());
        SASContextBody reply = sas(request.get_reply_service_context(15));
        // The reply completes the establishment and echoes client context id 7 from establish.
        assertEquals(MTCompleteEstablishContext.value, reply.discriminator());
        assertEquals(7, reply.complete_msg().client_context_id);

        // A wrong password is refused already in receive_request_service_contexts. send_exception
        // still adds a SAS reply, here a context error.
        ServerRequestInfoImpl wrong = new ServerRequestInfoImpl(establish(gssupToken("alice", "wrong"), absent()));
        assertThrows(NO_PERMISSION.class, () -> server.receive_request_service_contexts(wrong));
        server.send_exception(wrong);
        assertEquals(MTContextError.value, sas(wrong.get_reply_service_context(15)).discriminator());

        // bob, imported in group staff and exported as the identity token, is asserted on top of
        // alice's authentication and replaces her as the caller.
        Subject bob = idp.importIdentity(new IdentityWallet("bob", "corp", new String[] {"staff"}));
        ServerRequestInfoImpl asserted = new ServerRequestInfoImpl(
            establish(gssupToken("alice", "secret"), mech.exportIdentity(bob)));
        server.receive_request_service_contexts(asserted);
        server.receive_request(asserted);
        assertEquals(Set.of(user("bob")), current.getCallerSubject().getPrincipals());
        server.send_reply(asserted);
    }

    /** The access manager of the domain "sample": "close" requires Manager, others Staff and run as Batch. */
    static class Access extends LocalObject implements AccessPolicyManager, ObjectAccessPolicy {
        public String domain() { return "sample"; }
        public ObjectAccessPolicy getAccessPolicy(Servant servant, byte[] oid, byte[] adapterId) { return this; }
        /**
         * alice is only in staff, so any test calling close here is refused, and every other
         * operation passes.
         */
        public String[] getRequiredRoles(String op) { return new String[] {op.equals("close") ? "Manager" : "Staff"}; }
        /**
         * Every operation except close runs as Batch; close gets null.
         */
        public String getRunAsRole(String op) { return op.equals("close") ? null : "Batch"; }
    }

    /** The server QoP policy as an application creates it. */
    static Policy serverQoP(ORB orb, ServerQoPConfig qop) throws Exception {
        Any value = orb.create_any();
        ServerQoPConfigHelper.insert(value, qop);
        // create_policy builds the server QoP policy of this type number from the Any that holds
        // the config.
        return orb.create_policy(1447646098, value);
    }

    @Test
    void callerWithoutTheRequiredRoleIsRefused() throws Exception {
        // The same engine policy plus a server QoP config whose last argument is Access, so role
        // checks for this adapter go through domain sample.
        Policy[] poa = {engines, serverQoP(orb, ServerQoPConfigHelper.createConfig(orb, false, (short) 1, (short) 3, true, null, new Access()))};
        IORInfoImpl secured = new IORInfoImpl("/secured", poa, new IORValue(new ProfileValue[] {
            new ProfileImpl(orb, "127.0.0.1", 0, new ComponentValue[0])}));
        ((CSIV2IORInterceptor) orb.iorInterceptors().get(0)).establish_components(secured);
        // The interceptor writes into the existing profile, and the component it adds comes first
        // in that profile's list.
        assertEquals(33, ((ProfileBodyValue) secured.ior_holder.value.profiles[0]).components[0].tag());
        // This adapter gets its own interceptor, which shadows the shared server field inside this
        // test.
        ServerRequestInterceptor server = (ServerRequestInterceptor) secured.server_request_interceptors().get(0);
        // alice is in the group staff
        ServerRequestInfoImpl close = new ServerRequestInfoImpl("close", new byte[1], new byte[1], poa,
            establish(gssupToken("alice", "secret"), absent()));
        // Authentication succeeds here. The refusal for close comes from the role check in
        // receive_request.
        server.receive_request_service_contexts(close);
        assertThrows(NO_PERMISSION.class, () -> server.receive_request(close));
        server.send_exception(close);

        ServerRequestInfoImpl open = new ServerRequestInfoImpl("open", new byte[1], new byte[1], poa,
            establish(gssupToken("alice", "secret"), absent()));
        server.receive_request_service_contexts(open);
        // open needs Staff, which alice has through her group. During the request the caller is
        // also in the run-as role Batch of domain sample.
        server.receive_request(open);
        assertTrue(current.getProvider().getAuthorizationDomain("sample").isCallerInRole(current.getCallerSubject(), "Batch"));
        server.send_reply(open);
        assertNull(current.getCallerSubject());
    }

    @Test
    void legacyContextsCarryThePeerAndTheCaller() throws Exception {
        // the target's bid found no CSIv2 mechanism, and its connection is SSL
        org.omg.CORBA.Object target = new LocalObject() {
                // Only this policy type is answered, with AuthenticationInfo(null). Any other type
                // raises INV_POLICY.
                public Policy _get_policy(int type) {
                    if (type == 1447646100)
                        return new AuthenticationInfo(null);
                    throw new INV_POLICY();
                }
            };
        Context context = (Context) orb.resolve_initial_references("VBSharedSecurityContext");
        // Records an SSL session for the target in the shared context, from a default SSLContext
        // engine.
        context.setPeerSession(target, SSLContext.getDefault().createSSLEngine().getSession());
        Subject bob = idp.importIdentity(new IdentityWallet("bob", "corp", new String[] {"staff"}));
        // Sent as bob with this session, the request carries exactly two contexts, in the order
        // asserted below.
        ServiceContext[] sent = send(target, bob);
        assertEquals(2, sent.length);
        assertEquals(0xDEADBEEF, sent[0].context_id);
        assertEquals(8, sent[1].context_id);

        // The contexts the client sent are fed to the server side as received contexts. The helper
        // reads alice with group staff as the peer and bob as the caller.
        ServerRequestInfoImpl in = new ServerRequestInfoImpl(sent);
        BackCompatHelper helper = new BackCompatHelper(orb, idp, 0, new SimpleLogger());
        Subject peer = helper.getBackCompatPeer(in);
        assertEquals(user("alice"), AuthenticationContext.get(peer).getAdapter().getPrincipal(peer));
        assertEquals(Set.of("staff"), AuthenticationContext.get(peer).getAdapter().getPrivileges(peer)
                     .getAttributes().get("group"));
        assertEquals(Set.of(user("bob")), helper.getBackCompatCaller(in).getPrincipals());

        // Fed only the legacy contexts, the shared interceptor still takes bob as the caller.
        server.receive_request_service_contexts(in);
        assertEquals(Set.of(user("bob")), current.getCallerSubject().getPrincipals());
        server.send_reply(in);

        // a caller asserted over CSIv2 with no privilege attributes goes on as the caller
        ServerRequestInfoImpl asserted = new ServerRequestInfoImpl(establish(gssupToken("alice", "secret"), mech.exportIdentity(bob)));
        server.receive_request_service_contexts(asserted);
        // The argument is read before send runs, and send's finally resets the caller to null.
        // send_reply then ends the asserted request, and the legacy caller context still names
        // bob.
        sent = send(target, current.getCallerSubject());
        server.send_reply(asserted);
        assertEquals(Set.of(user("bob")), helper.getBackCompatCaller(new ServerRequestInfoImpl(sent)).getPrincipals());
    }

    @Test
    void messageInContextFindsNoContext() throws Exception {
        // inContext marks the token before it is encoded, with client context id 9 and an empty
        // authentication token. The server refuses it and replies with an error naming id 9 and
        // major status 4.
        CSIV2MessageToken token = new CSIV2MessageToken(new EstablishContext(9, new AuthorizationElement[0], absent(), new byte[0]));
        token.inContext();
        ServerRequestInfoImpl request = new ServerRequestInfoImpl(token.getServiceContext(orb, codec));
        assertThrows(NO_PERMISSION.class, () -> server.receive_request_service_contexts(request));
        SASContextBody reply = sas(request.get_reply_service_context(15));
        assertEquals(9, reply.error_msg().client_context_id);
        assertEquals(4, reply.error_msg().major_status);
    }

    /** The contexts the client interceptors of the ORB's start add to a request to the target. */
    static ServiceContext[] send(ORB client, org.omg.CORBA.Object target, Subject caller) throws Exception {
        Current cur = (Current) client.resolve_initial_references("VBSharedSecurityCurrent");
        // The interceptors read the caller from the client ORB's current. The finally puts null
        // back even when an interceptor throws, so no caller leaks into later tests.
        cur.setCallerSubject(caller);
        ClientRequestInfoImpl out = new ClientRequestInfoImpl(target);
        try {
            // Each client interceptor, in list order, adds its contexts to the same request info.
            // The result accumulates all of them.
            for (Object i : client.clientRequestInterceptors())
                ((ClientRequestInterceptor) i).send_request(out);
        } finally {
            cur.setCallerSubject(null);
        }
        return out.request_service_contexts();
    }

    static ServiceContext[] send(org.omg.CORBA.Object target, Subject caller) throws Exception {
        // Same as the method above, on the shared ORB.
        return send(orb, target, caller);
    }

    @Test
    void clientSendsItsTokenTheAssertedCallerAndPrivilegeAttributes(@TempDir Path dir) throws Exception {
        // the server: the sample start with its SSL listener, and a POA that accepts asserted callers
        Properties props = Fixtures.sample("config/ssl.properties");
        // Keystore properties for host localhost, made in the temporary directory, are laid over
        // the SSL sample properties.
        props.putAll(Fixtures.orbProperties(Fixtures.keyStore(dir, "localhost")));
        ORB serverOrb = Fixtures.start(props);
        Current serverCurrent = (Current) serverOrb.resolve_initial_references("VBSharedSecurityCurrent");
        // The same engine policy as start's, plus a QoP policy made with create rather than
        // createConfig.
        Policy[] policies = {
            (Policy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ServerEnginePolicy.class},
                (p, m, a) -> m.getName().equals("value") ? new String[] {"iiop_tp"} : Integer.valueOf(1447645954)),
            serverQoP(serverOrb, ServerQoPConfigHelper.create(serverOrb, false, (short) 1, true, null))};
        IORInfoImpl poa = new IORInfoImpl("/secure", policies, new IORValue(new ProfileValue[] {
            new ProfileImpl(serverOrb, "127.0.0.1", 0, new ComponentValue[0])}));
        ((CSIV2IORInterceptor) serverOrb.iorInterceptors().get(0)).establish_components(poa);
        ServerRequestInterceptor secure = (ServerRequestInterceptor) poa.server_request_interceptors().get(0);

        // the client: the sample start again, logged in to corp, reads the reference and bids on it
        ORB client = Fixtures.start(Fixtures.sample());
        IdentityServicesProvider clientIdp = ((Current) client.resolve_initial_references("VBSharedSecurityCurrent"))
            .getProvider().getIdentityServicesProvider();
        // The client rebuilds each published component through its own component factory, looked
        // up by tag, then puts them in a profile at the published host and port.
        ProfileBodyValue published = (ProfileBodyValue) poa.ior_holder.value.profiles[0];
        ComponentValue[] read = new ComponentValue[published.components.length];
        for (int i = 0; i < read.length; i++)
            read[i] = client.getEntityRegistry().getComponentFactory(published.components[i].tag())
                .create(published.components[i].toTaggedComponent());
        IORValue ior = new IORValue(new ProfileValue[] {new ProfileImpl(client, published.host, published.port, read)});

        clientIdp.login(new IdentityWallet("alice", "secret".toCharArray(), "corp"));
        ObjectImpl target = new ObjectImpl() {
                public String[] _ids() { return new String[] {"IDL:Test:1.0"}; }
            };
        // The target delegates to the client ORB. The bid on the ssl engine runs before any send
        // and runs again after the second login.
        target._set_delegate(new DelegateImpl(client));
        ((Bidder) client.protocolManager().getCE("ssl")).getBid(target, ior, null, new ClientEngineBidPortfolio());
        // With no caller, one context goes out, and the server authenticates alice. Her group
        // staff is read through the shared ORB's mechanism.
        ServerRequestInfoImpl request = new ServerRequestInfoImpl(send(client, target, null));
        assertEquals(1, request.request_service_contexts().length);
        secure.receive_request_service_contexts(request);
        Subject alice = serverCurrent.getCallerSubject();
        assertEquals(Set.of(user("alice")), alice.getPrincipals());
        assertEquals(Set.of("staff"), mech.getPrivileges(alice).getAttributes().get("group"));
        secure.send_reply(request);
        assertEquals(MTCompleteEstablishContext.value, sas(request.get_reply_service_context(15)).discriminator());

        // an intermediate caller is asserted, with its privilege attributes
        Subject bob = clientIdp.importIdentity(new IdentityWallet("bob", "corp", new String[] {"staff", "audit"}));
        ServerRequestInfoImpl asserted = new ServerRequestInfoImpl(send(client, target, bob));
        secure.receive_request_service_contexts(asserted);
        Subject caller = serverCurrent.getCallerSubject();
        assertEquals(Set.of(user("bob")), caller.getPrincipals());
        assertEquals(Set.of("staff", "audit"), mech.getPrivileges(caller).getAttributes().get("group"));
        secure.send_reply(asserted);

        // After logging in again with a wrong password and bidding again, the next request is
        // refused at receive_request_service_contexts.
        clientIdp.login(new IdentityWallet("alice", "wrong".toCharArray(), "corp"));
        ((Bidder) client.protocolManager().getCE("ssl")).getBid(target, ior, null, new ClientEngineBidPortfolio());
        ServerRequestInfoImpl wrong = new ServerRequestInfoImpl(send(client, target, null));
        assertThrows(NO_PERMISSION.class, () -> secure.receive_request_service_contexts(wrong));
    }

    @Test
    void legacyCertificateCallerWithoutSslIsImportedWhenPasswordCallersAreAuthenticated(@TempDir Path dir) throws Exception {
        String ks = Fixtures.keyStore(dir, "carol");
        // Certificate identity for carol from a keystore with alias carol.
        Subject carol = idp.importIdentity(new CertificateWallet(ks, "secret".toCharArray(), "carol", "secret".toCharArray()));
        // no SSL session to the target: the user/password context stays out (secureTransport)
        ServiceContext[] sent = send(new LocalObject() {
                public Policy _get_policy(int type) {
                    return new AuthenticationInfo(null);
                }
            }, carol);
        // Without the session only one context goes out, with context id 8.
        assertEquals(1, sent.length);
        assertEquals(8, sent[0].context_id);

        Properties props = Fixtures.sample();
        // A separate ORB with authenticateDelegatedUPIdentity set to true still imports carol from
        // that single context, with the same principals.
        props.setProperty("vbroker.security.authenticateDelegatedUPIdentity", "true");
        ORB other = Fixtures.start(props);
        IdentityServicesProvider otherIdp = ((Current) other.resolve_initial_references("VBSharedSecurityCurrent"))
            .getProvider().getIdentityServicesProvider();
        Subject caller = new BackCompatHelper(other, otherIdp, 0, new SimpleLogger())
            .getBackCompatCaller(new ServerRequestInfoImpl(sent));
        assertEquals(carol.getPrincipals(), caller.getPrincipals());
    }
}
